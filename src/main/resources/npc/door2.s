// The door on the west wall of map2, back to map1.
main:
map.loadMap("map1")
map.setPlayerTo(27, 14, 2, false)
main.showMap()
map.setControl(true)
// autosave: slot 3 on the load page
map.saveRMS(2)
stop
