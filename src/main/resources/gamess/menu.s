// Main menu. Items by menu.getSelect(): 0 new game, 1 continue, 2 volume, 3 help, 4 more, 5 exit.
init:
menu.setMenuNum(6)
menu.initState(1)
menu.setHelpText("方向键或2/4/6/8键移动,走向人物对话/n确定键或5键攻击/n*键必杀 #键飞行/n1/3/7/9键使用快捷物品/n左软键打开菜单 0键查看地图")
menu.setExitUrl("http://wap.example.com")
stop

main:
if menu.getSelect() == 0
  menu.clearMenu()
  main.initGame()
  map.loadMap("map1")
  map.initPlayer()
  map.setPlayerTo(5, 5, -1, false)
  main.showMap()
  map.setControl(true)
  stop
end
if menu.getSelect() == 1
  menu.setState(3)
  stop
end
if menu.getSelect() == 2
  menu.setState(8)
  stop
end
if menu.getSelect() == 3
  menu.toHelp()
  stop
end
if menu.getSelect() == 4
  menu.setMore("http://wap.example.com", true)
  stop
end
if menu.getSelect() == 5
  menu.setState(5)
end
stop
