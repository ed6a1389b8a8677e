package unnamed;

/**
 * One tile of a map layer, from its character in the map file:
 * '#' wall, '~' water (both closed), '.' floor, '^' high ground (height 1), 'D' door, '*' trigger.
 */
public class MapCell {
    private char kind;

    public MapCell(char kind) {
        this.kind = kind;
    }

    public boolean isOpen() {
        return kind != '#' && kind != '~';
    }

    public int getHeight() {
        return kind == '^' ? 1 : 0;
    }

    public int getColor() {
        switch (kind) {
        case '#':
            return 0x5a4632;
        case '~':
            return 0x2850a0;
        case '^':
            return 0x8c7850;
        case 'D':
            return 0xa05a28;
        case '*':
            return 0xc8b45a;
        default:
            return 0xa8a078;
        }
    }
}
