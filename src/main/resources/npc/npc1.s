// The villager in the west room: talks, then asks.
main:
main.say("村民：勇士，东边房间里有个箱子，砍开它看看吧。", -1, 0, 0)
main.toSelect("这就去|等一下")
if main.getSelect() == 0
  main.say("村民：小心南边屋里的山贼！", -1, 0, 0)
  main.say("村民：东门外的大厅里住着魔王，请你除掉它！", -1, 0, 0)
  // addMission(title, text): the mission tab shows it
  map.addMission("讨伐魔王", "穿过东墙的门，打败东边大厅里的魔王。")
else
  main.say("村民：想好了再来找我。", -1, 0, 0)
end
main.return()
stop
