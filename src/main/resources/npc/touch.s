// The default script of map.addTouchScript rings: walking into a ring tile runs the label named
// by the ring's tag. No shipped map adds a ring, so there is one plain label.
main:
main.say("此路不通。", -1, 0, 0)
main.return()
stop
