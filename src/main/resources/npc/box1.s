// The box in the east room, run when it is broken open: it drops 50 gold and stays gone.
main:
// addBoxProp(amount, chance %, item type 6 = money, number of entries)
map.addBoxProp(50, 100, 6, 1)
map.openBox(map.getBoxId(), 2)
main.return()
stop
