// Start-up: logos, the music prompt, then the main menu.
// Arguments are popped by the handlers, so each command reads them in the reverse of this order.
main:
main.toLogo()
main.setLogoBgColor(0, 0, 0)
main.addImageLogo("/logo.png", 30, 1001)
main.addSpriteLogo("/logo", "/logo.png", 1001)
main.addMusicLogo(1002)
main.toMenu("/gamess/menu.s")
stop
