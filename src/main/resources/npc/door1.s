// The door on the east wall of map1.
main:
map.loadMap("map2")
map.setPlayerTo(2, 5, 3, false)
main.showMap()
map.setControl(true)
// autosave: slot 3 on the load page
map.saveRMS(2)
stop
