// map2 setup, run by the map (its "start" line) each time map2 is entered as a new map.
main:
// addEnemy(enemy id, tag, tileX, tileY, facing, revive): bandits and wolves in the west room
map.addEnemy(1, 1, 9, 2, 2, false)
map.addEnemy(1, 1, 6, 10, 2, false)
map.addEnemy(1, 1, 12, 11, 2, false)
map.addEnemy(2, 2, 11, 6, 2, false)
// the boss at the far end of the east hall
map.addEnemy(3, 3, 25, 6, 2, false)
stop
