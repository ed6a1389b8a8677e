package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A script (.s text) and its run state. One statement per line:
 * <pre>
 * // comment
 * main:                          label (entry point for runLabel and goto)
 * map.setLabel(3, 1)             target.command(args); targets are the SceneManager.add names, none = main
 * if menu.getSelect() == 0 && !map.isCanFly()
 * else
 * end
 * goto main
 * stop
 * </pre>
 * Arguments are ints, "strings", true/false or calls, pushed left to right; a handler pops them,
 * so it reads them in reverse. A call's value is what its handler pushed (0 when nothing). Values
 * take == != < > <= >= ! && || + - (! covers the comparison after it). Execution runs on past
 * other labels until stop or the end of the file. A handler that calls setDone(false) parks the reader after
 * the call; once set done again it resumes at the next SceneManager.stepReaders, and a result
 * pushed on release is the value of the call that waited.
 */
public class DataReader {
    public String scriptName;

    private String[][] lines;

    // For an if: the line run when the condition is false; for an else: the line after its end.
    private int[] jumps;

    private Hashtable labels = new Hashtable();

    private Vector stack = new Vector();

    private int pc;

    boolean running;

    private boolean done = true;

    // Values of the calls already made in the current statement, replayed when it resumes.
    private Vector values = new Vector();

    private boolean parked;

    private int parkedBase;

    private boolean restarted;

    private String[] tokens;

    private int pos;

    private int callIndex;

    private boolean skip;

    private static final RuntimeException PARK = new RuntimeException("park");

    private static final String[] PAIRS = {"==", "!=", "<=", ">=", "&&", "||"};

    private static final String[] COMPARISONS = {"==", "!=", "<=", ">=", "<", ">"};

    public DataReader(String scriptName, String source) {
        this.scriptName = scriptName;
        String[] text = Collision.split(source, '\n');
        lines = new String[text.length][];
        for (int i = 0; i < text.length; i++) {
            lines[i] = tokenize(text[i]);
        }
        jumps = new int[lines.length];
        Vector open = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] t = lines[i];
            jumps[i] = lines.length;
            if (t.length == 2 && t[1].equals(":")) {
                labels.put(t[0], new Integer(i));
            } else if (t.length > 0 && t[0].equals("if")) {
                open.addElement(new Integer(i));
            } else if (t.length > 0 && !open.isEmpty() && (t[0].equals("else") || t[0].equals("end"))) {
                int at = ((Integer) open.lastElement()).intValue();
                jumps[at] = i + 1;
                open.removeElementAt(open.size() - 1);
                if (t[0].equals("else")) {
                    open.addElement(new Integer(i));
                }
            }
        }
    }

    // Strings keep their opening quote as a marker; the two-character operators are one token.
    private static String[] tokenize(String line) {
        Vector out = new Vector();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int j = i + 1;
            if (c <= ' ') {
                i++;
                continue;
            } else if (line.startsWith("//", i)) {
                break;
            } else if (c == '"') {
                j = line.indexOf('"', i + 1);
                if (j == -1) {
                    j = line.length();
                }
                out.addElement(line.substring(i, j));
                j++;
            } else if (isWordChar(c)) {
                while (j < line.length() && isWordChar(line.charAt(j))) {
                    j++;
                }
                out.addElement(line.substring(i, j));
            } else {
                for (int k = 0; k < PAIRS.length && j < line.length(); k++) {
                    if (line.startsWith(PAIRS[k], i)) {
                        j++;
                        break;
                    }
                }
                out.addElement(line.substring(i, j));
            }
            i = j;
        }
        String[] tokens = new String[out.size()];
        out.copyInto(tokens);
        return tokens;
    }

    private static boolean isWordChar(char c) {
        return c == '_' || c == '.' || c > 127 || Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c);
    }

    /**
     * Restarts the reader at the label; it runs from the next SceneManager.stepReaders. A
     * missing label leaves the reader as it is.
     */
    public void runLabel(String label) {
        Integer at = (Integer) labels.get(label);
        if (at == null) {
            return;
        }
        pc = at.intValue() + 1;
        running = true;
        done = true;
        parked = false;
        restarted = true;
        stack.removeAllElements();
        values.removeAllElements();
        SceneManager.start(this);
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setResult(int value) {
        stack.addElement(new Integer(value));
    }

    public void setBoolResult(boolean value) {
        stack.addElement(bool(value));
    }

    public int readInt() {
        return toInt(pop());
    }

    public String readString() {
        Object value = pop();
        return value == null ? "" : value.toString();
    }

    public boolean readBoolean() {
        return toInt(pop()) != 0;
    }

    private Object pop() {
        if (stack.isEmpty()) {
            return null;
        }
        Object value = stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        return value;
    }

    private static int toInt(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return value == null || value.equals("") ? 0 : Integer.parseInt((String) value);
    }

    // Runs statements until the reader parks, stops or ends; a long loop yields to the next tick.
    void step() {
        for (int n = 0; running && done && n < 1000; n++) {
            if (pc >= lines.length) {
                running = false;
            } else {
                exec();
            }
        }
    }

    private void exec() {
        if (parked) {
            values.addElement(stack.size() > parkedBase ? stack.lastElement() : null);
            parked = false;
        }
        stack.removeAllElements();
        tokens = lines[pc];
        pos = 0;
        callIndex = 0;
        skip = false;
        restarted = false;
        try {
            String first = tokens.length == 0 ? "" : tokens[0];
            if (first.equals("if")) {
                pos = 1;
                pc = toInt(or()) != 0 ? pc + 1 : jumps[pc];
            } else if (first.equals("else")) {
                pc = jumps[pc];
            } else if (first.equals("goto")) {
                Integer at = (Integer) labels.get(tokens[1]);
                running = at != null;
                pc = running ? at.intValue() + 1 : pc;
            } else if (first.equals("stop")) {
                running = false;
            } else {
                if (tokens.length > 0 && !first.equals("end") && !(tokens.length == 2 && tokens[1].equals(":"))) {
                    or();
                }
                pc++;
            }
            values.removeAllElements();
        } catch (RuntimeException e) {
            if (e != PARK) {
                System.out.println(scriptName + ":" + (pc + 1) + " " + e);
                running = false;
            }
        }
    }

    private boolean at(String token) {
        return pos < tokens.length && tokens[pos].equals(token);
    }

    private static Boolean bool(boolean value) {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    private Object or() {
        Object value = and();
        while (at("||")) {
            pos++;
            boolean left = toInt(value) != 0;
            boolean skipped = skip;
            skip = skipped || left;
            Object right = and();
            skip = skipped;
            value = bool(left || toInt(right) != 0);
        }
        return value;
    }

    private Object and() {
        Object value = not();
        while (at("&&")) {
            pos++;
            boolean left = toInt(value) != 0;
            boolean skipped = skip;
            skip = skipped || !left;
            Object right = not();
            skip = skipped;
            value = bool(left && toInt(right) != 0);
        }
        return value;
    }

    private Object not() {
        if (at("!")) {
            pos++;
            return bool(toInt(not()) == 0);
        }
        Object left = sum();
        int op = COMPARISONS.length - 1;
        while (op >= 0 && !at(COMPARISONS[op])) {
            op--;
        }
        if (op == -1) {
            return left;
        }
        pos++;
        Object right = sum();
        if (op < 2 && left instanceof String && right instanceof String) {
            return bool(left.equals(right) == (op == 0));
        }
        int a = toInt(left);
        int b = toInt(right);
        switch (op) {
            case 0:
                return bool(a == b);
            case 1:
                return bool(a != b);
            case 2:
                return bool(a <= b);
            case 3:
                return bool(a >= b);
            case 4:
                return bool(a < b);
            default:
                return bool(a > b);
        }
    }

    private Object sum() {
        Object value = unary();
        while (at("+") || at("-")) {
            boolean plus = tokens[pos++].equals("+");
            Object right = unary();
            if (plus && (value instanceof String || right instanceof String)) {
                value = (value == null ? "" : value.toString()) + (right == null ? "" : right.toString());
            } else {
                value = new Integer(plus ? toInt(value) + toInt(right) : toInt(value) - toInt(right));
            }
        }
        return value;
    }

    private Object unary() {
        if (at("-")) {
            pos++;
            return new Integer(-toInt(unary()));
        }
        String token = tokens[pos++];
        if (token.equals("(")) {
            Object value = or();
            pos++;
            return value;
        } else if (token.startsWith("\"")) {
            return token.substring(1);
        } else if (Character.isDigit(token.charAt(0))) {
            return new Integer(Integer.parseInt(token));
        } else if (token.equals("true") || token.equals("false")) {
            return bool(token.equals("true"));
        }
        return call(token);
    }

    /**
     * Pushes the arguments and calls the target's handler. A call already made by this statement
     * before it parked gives its recorded value instead of running again.
     */
    private Object call(String name) {
        int base = stack.size();
        if (at("(")) {
            pos++;
            while (pos < tokens.length && !at(")")) {
                stack.addElement(or());
                if (at(",")) {
                    pos++;
                }
            }
            pos++;
        }
        if (skip) {
            stack.setSize(base);
            return null;
        }
        if (callIndex < values.size()) {
            stack.setSize(base);
            return values.elementAt(callIndex++);
        }
        callIndex++;
        int dot = name.indexOf('.');
        Callback target = SceneManager.find(dot == -1 ? "main" : name.substring(0, dot));
        if (target != null) {
            target.handleScript(this, name.substring(dot + 1));
        }
        if (restarted) {
            throw PARK;
        }
        if (!done) {
            parked = true;
            parkedBase = base;
            throw PARK;
        }
        Object value = stack.size() > base ? stack.lastElement() : null;
        stack.setSize(base);
        values.addElement(value);
        return value;
    }
}
