/*
 * JUnit tests that start the facts MIDlet in a headless emulator, walk its screens by selecting
 * list entries and firing commands, and check titles, list entries, the highlighted index and form
 * text. Each helper reads the shown screen through current(), which first drains the display's
 * event queue, so checks see the screen a previous command queued. start() must run first because
 * it sets the midlet field that every other helper uses. Two tests replace resource c with a
 * temporary file to reach the error screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives FactsMidlet in MicroEmulator's headless host, as the phone's soft keys and list picks do:
 * each one is a call to the MIDlet's own commandAction with the screen that is shown.
 */
public class FactsMidletTest {
    /**
     * A fresh directory for each test; start's option puts its files ahead of the shipped
     * resources.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MIDlet midlet;

    // starts a fresh MIDlet; "--appclasspath DIR" puts resources of DIR before the shipped ones
    private void start(String... options) throws Exception {
        // The array is one slot longer so the MIDlet class name can go after any options; with no
        // options, args holds only that name.
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "FactsMidlet";
        Headless.main(args);
        // Every later helper casts or queries this instance.
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(Screen.class);
    }

    // a new screen is shown through the event queue: waits for what is queued there first
    private Displayable current() throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after events already queued, so by the time the latch counts down,
        // screen changes queued earlier have taken effect.
        display.callSerially(shown::countDown);
        // Fails the test instead of hanging if the queue does not reach the latch within five
        // seconds.
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return display.getCurrent();
    }

    // the start and the reading of a fact go on in threads of their own: waits for their screen
    private void waitFor(Class<?> screen) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, and stops early once the shown screen has the wanted
        // class.
        for (int i = 0; i < 100 && !screen.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        // Repeating the check turns a timeout into a test failure.
        assertTrue(screen.isInstance(current()));
    }

    /**
     * Runs on the test thread, so any screen this sets is only seen through current() afterwards.
     */
    private void command(Command command) throws InterruptedException {
        ((CommandListener) midlet).commandAction(command, current());
    }

    private void pick(int index) throws InterruptedException {
        ((List) current()).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    private void back() throws Exception {
        // backCommand is private, so it is read by reflection; a new Command with the same label
        // would be a different object.
        Field field = midlet.getClass().getDeclaredField("backCommand");
        field.setAccessible(true);
        command((Command) field.get(midlet));
    }

    private String text() throws InterruptedException {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Assumes every item is a StringItem and joins the texts with no separator, so a label
            // and its value compare as one string.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    private void assertList(String title, int selected, String... items)
            throws InterruptedException {
        List list = (List) current();
        assertEquals(title, list.getTitle());
        String[] shown = new String[list.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = list.getString(i);
        }
        // Joining both sides with | lets one assertion show the whole expected and actual lists on
        // failure.
        assertEquals(String.join("|", items), String.join("|", shown));
        assertEquals(selected, list.getSelectedIndex());
    }

    private void assertEnded() {
        // Only identity is compared, so the check does not depend on what the bridge returns after
        // the MIDlet ends.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startShowsMainMenu() throws Exception {
        start();
        assertList("Main Menu", 0, "Browse", "About", "Exit");
    }

    @Test
    public void browseReadsTheTitlesLineOfTheCountrysFile() throws Exception {
        start();
        pick(0);
        // Index 2 of the initials is J, which leads to Jamaica and Japan, then Japan's three
        // sections, then the two Economy topics.
        assertList("Browse", 0, "C", "F", "J", "K");
        pick(2);
        assertList("Regions", 0, "Jamaica", "Japan");
        pick(1);
        assertList("Japan", 0, "Geography", "People", "Economy");
        pick(2);
        assertList("Japan", 0, "Currency", "Exports");
        pick(0);
        waitFor(Form.class);
        assertEquals("Japan", current().getTitle());
        assertEquals("Currency:\nJapanese yen (JPY)", text());

        back();
        // The second back returns to Japan's sections, where pick(1) opens People and the next
        // pick(1) opens its second topic.
        back();
        pick(1);
        pick(1);
        assertEquals("Languages:\nInformation not available for selected country", text());
    }

    @Test
    public void backKeepsTheHighlightAtEveryLevel() throws Exception {
        start();
        pick(0);
        pick(2);
        pick(1);
        pick(2);
        // Picking Exports rather than Currency gives each level a non-zero highlight to check,
        // except the main menu.
        pick(1);
        waitFor(Form.class);
        back();
        assertList("Japan", 1, "Currency", "Exports");
        back();
        assertList("Japan", 2, "Geography", "People", "Economy");
        back();
        assertList("Regions", 1, "Jamaica", "Japan");
        back();
        assertList("Browse", 2, "C", "F", "J", "K");
        back();
        assertList("Main Menu", 0, "Browse", "About", "Exit");
    }

    @Test
    public void aboutAndBack() throws Exception {
        start();
        pick(1);
        assertEquals("About", current().getTitle());
        assertEquals("Mobile World Facts 2007 v1.0\n(c) 2007 factsapp.example", text());
        back();
        assertEquals("Main Menu", current().getTitle());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        pick(2);
        assertEnded();
    }

    @Test
    public void emptyCountryListShowsTheLoadErrorAndExits() throws Exception {
        // An empty c makes start show a Form with the load error instead of the menu.
        folder.newFile("c");
        start("--appclasspath", folder.getRoot().getPath());
        assertTrue(text().startsWith("Missing configuration files!"));
        command(new Command("Exit", Command.EXIT, 1));
        assertEnded();
    }

    @Test
    public void countryWithoutItsFileShowsMissingDataFile() throws Exception {
        // A single country line whose data file is not in the folder; the five picks below lead to
        // its first topic.
        Files.write(folder.newFile("c").toPath(), "Atlantis|xx\n".getBytes());
        start("--appclasspath", folder.getRoot().getPath());
        pick(0);
        pick(0);
        pick(0);
        pick(0);
        pick(0);
        waitFor(Form.class);
        assertEquals("Missing data file!", text());
    }
}
