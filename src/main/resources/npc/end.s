// Run when a map.setWantTime countdown runs out: time is up, the game ends at the main menu.
main:
main.say("时间到了！", -1, 0, 0)
main.toMenu("/gamess/menu.s")
stop
