// map1 setup, run by the map (its "start" line) when map1 is entered as a new map.
main:
// addNpc(id, sprite, image, script, tileX, tileY, type: facing 0-3)
map.addNpc(1, "/npc/npc1", "/npcxs", "/npc/npc1.s", 8, 3, 1)
map.addNpc(2, "/npc/npc1", "/npcxs", "/npc/shop1.s", 2, 3, 0)
// addBox(id, type 2: breaks when hit, script, tileX, tileY)
map.addBox(1, 2, "/npc/box1.s", 24, 6)
map.addScriptTile("/npc/trigger1.s", 20, 14)
// addEnemy(enemy id, tag, tileX, tileY, facing, revive)
map.addEnemy(1, 1, 22, 11, 1, false)
stop
