/*
 * The game's start under Robolectric (see README): launches the activity gbounce on the stand-in host
 * (src/test/.../GamePlayer), runs frames until the main menu is up and prints what the game then shows.
 * Run it with: mvn -B -q test -Dtest=StartGame
 */
package incremental.gbounce;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start()
	{
		GBounceGame game = GamePlayer.atMainMenu().game;

		System.out.println("game state: " + game.gameState + " (main menu), menu state: " + game.menuState);
		System.out.println("worlds: " + game.worldsCount + ", levels: " + game.levelsCount + ", highest level: " + game.highestLevel);
		GBounceGUI gui = game.theGUI;
		for (int i = 0; i < gui.setItemsNo[gui.currentSet]; i++)
		{
			GBounceCtrl button = gui.ctrls[gui.setStartIdx[gui.currentSet] + i];
			System.out.println("button: " + button.text1.szText + (button.text2 != null ? " " + button.text2.szText : "")
					+ " at (" + (int)button.pos.x + ", " + (int)button.pos.y + ")");
		}
	}
}
