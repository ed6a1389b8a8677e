// The merchant in the west room: buys, sells and forges.
main:
main.say("商人：客官，需要点什么？", -1, 0, 0)
main.toSelect("购买|出售|锻造|离开")
if main.getSelect() == 0
  main.toBuyMenu("01234", 1, 5, false)
else
  if main.getSelect() == 1
    main.toSellMenu(false)
  else
    if main.getSelect() == 2
      main.toSelect("合成|升级|镶嵌")
      main.toCombineMenu(main.getSelect(), false)
    end
  end
end
main.return()
stop
