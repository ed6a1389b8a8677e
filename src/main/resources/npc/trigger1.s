// The marked floor tile in the south room; it fires once each time map1 is entered (map1.s adds it).
main:
main.say("地上刻着一行字：出口在东墙。", -1, 0, 0)
map.delectScriptTile("/npc/trigger1.s")
main.return()
stop
