// Pay-SMS offers, run by MenuCanvas.sendSmsNote. init fills the offer list, main shows the chosen
// offer, send charges it and grants the goods only when note.sendSms() answers paid.
// Offers by note id: 3 money, 6 flying, 11 special strikes, 4 a weapon picked on its page (cursor 0-3
// gives weapon 11-14); 10 revive is offered on death.
// Arguments are popped by the handlers, so each command reads them in the reverse of this order.
init:
note.setNoteOption("武器", 4, "必杀技", 11, "飞行", 6, "金钱", 3, 4)
main.toNoteMenu()
stop

main:
if note.getSelect() == 3
  note.setNoteInfo(2, "确定", "获得10000金钱/n资费2元")
end
if note.getSelect() == 4
  note.setNoteInfo(4, "炎皇神剑|沧澜神剑|玄冥神剑|雷帝神剑", "获得所选的神剑/n资费4元")
end
if note.getSelect() == 6
  note.setNoteInfo(4, "确定", "开启飞行能力,按#键飞行/n资费4元")
end
if note.getSelect() == 11
  note.setNoteInfo(2, "确定", "获得5次必杀技,按*键使用/n资费2元")
end
if note.getSelect() == 10
  note.setNoteInfo(2, "确定", "原地复活,生命全满/n资费2元")
end
// an offer opened from the map (the revive offer on death) needs the note layer shown
main.toNoteMenu()
stop

send:
if note.sendSms()
  if note.getSelect() == 3
    main.addMoney(10000)
  end
  if note.getSelect() == 4
    main.addEquip(0, 11 + note.getNoteSelect(), 1)
  end
  if note.getSelect() == 6
    map.isCanFly(true)
  end
  if note.getSelect() == 11
    map.setKillNum(5)
  end
  note.setCue("购买成功")
  if note.getSelect() == 10
    note.setRevival(true)
    note.return()
  end
  stop
end
note.setCue("发送失败,未扣费")
stop
