class HelpTextThread extends Thread {
	private final IsoRPG game;
	
	public void run() {
		IsoRPG.setHelpText(game, game.getString(0, new StringBuffer().append("add_").append("EN".toLowerCase()).toString()));
		IsoRPG.setHelpText(game, new StringBuffer("\n\n").append(IsoRPG.text(35)).append(", ").append(IsoRPG.text(24)).append(": ").append(IsoRPG.text(54)).append("\n").append(IsoRPG.text(36)).append(", ").append(IsoRPG.text(26)).append(": ").append(IsoRPG.text(55)).append("\n").append(IsoRPG.text(37)).append(", ").append(IsoRPG.text(22)).append(": ").append(IsoRPG.text(14)).append("\n").append(IsoRPG.text(34)).append(", ").append(IsoRPG.text(28)).append(": ").append(IsoRPG.text(6)).append("\n").append(IsoRPG.text(33)).append(", ").append(IsoRPG.text(30)).append(", ").append(IsoRPG.text(25)).append(": ").append(IsoRPG.text(13)).append("\n").append(IsoRPG.text(27)).append(": ").append(IsoRPG.text(50)).append("\n").append(IsoRPG.text(29)).append(": ").append(IsoRPG.text(51)).append("\n").append(IsoRPG.text(20)).append(": ").append(IsoRPG.text(47)).append("\n").append(IsoRPG.text(31)).append(": ").append(IsoRPG.text(49)).append("\n\n").append(IsoRPG.text(41)).toString());
		game.setScreen(8);
	}
	
	HelpTextThread(final IsoRPG owner) {
		game = owner;
	}
}
