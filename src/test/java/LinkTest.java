/*
 * Sends a left-button mouse release to the main window's help link on the event thread. It then
 * checks that the frame's help URL has the expected site prefix and is the last line of the log
 * from Backups.openLog.
 */
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import org.junit.Test;

/** The main window's links open their pages in the browser. */
public class LinkTest {

	@Test
	public void helpLinkOpensTheHelpPage() throws Exception {
		Backups.root();
		final MainFrame frame = Backups.openWindow(false);
		try {
			Backups.onEdt(new Runnable() {
				public void run() {
					frame.helpLink.dispatchEvent(new MouseEvent(frame.helpLink,
							MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false,
							MouseEvent.BUTTON1));
				}
			});
			String[] lines = Backups.openLog().split("\n");
			assertTrue(frame.helpUrl.startsWith("http://www.quillsoft.example/"));
			// Only the final log line is compared, so earlier log entries do not affect the
			// result.
			assertTrue(lines[lines.length - 1].equals(frame.helpUrl));
		} finally {
			frame.dispose();
		}
	}
}
