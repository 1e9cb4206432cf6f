/*
 * A MIDlet that shows a splash logo, loads a country index and a region/title index from bundled
 * resources, and then lets the user drill down through four list levels: initial letter, country,
 * region and title. Picking a title reads that country's data file once into fileLines and shows
 * the line at a computed entry index in a form. One List, browseList, serves every level; the
 * level field decides what fillBrowse puts in it, and selectionHistory keeps the chosen row per
 * level so that Back can restore it. commandAction decides what to do by checking which screen
 * raised the command.
 */
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FactsMidlet extends MIDlet implements CommandListener {
    // menu slots must match the indexes handled in commandAction
    private final static String[] menuItems = new String[] {
            "Browse", "About", "Exit"
    };
    
    /**
     * Every screen shares these two Command instances, and commandAction compares them by
     * identity.
     */
    private final Command nextCommand = new Command("Next", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    
    private List mainMenu;
    private List browseList;
    private Form infoForm;
    private Form factForm;
    
    private Display display;
    /**
     * Browse depth: 1 lists letters, 2 countries, 3 regions, 4 titles.
     */
    private int level = 1;
    private String[][] countryData; // country name, datafile
    private Object[][] regionData;  // region name, titles []
    /**
     * For each letter A to Z, holds the countryData row of the first country starting with that
     * letter, or -1. Level 2 relies on countries with the same initial being contiguous. For
     * example, rows Albania, Algeria, Angola, Belgium give letterIndex[1] = 3.
     */
    private int[] letterIndex = new int[26];
    /**
     * Indexed by level, holding the row chosen at that level so it can be reselected on the way
     * back.
     */
    private int[] selectionHistory = new int[5];    
    private int selectedLetter;
    private int selectedRegion;
    private int selectedTitle;
    private int entryIndex;
    private String countryName;
    private String dataFile;
        
    private final LogoCanvas splash = new LogoCanvas();
    
    /**
     * Lines of the current country's data file. It is null until the first title is opened, and it
     * is reset when a new country is chosen.
     */
    private Vector fileLines;
    
    // loads the country list into countryData (country name and file name)
    // and the region list into regionData
    private void loadData() {
        loadDatabase();
    }
    
    private void showDetail() {
        if (factForm == null) {
            factForm = new Form("");
            factForm.setCommandListener(this);
            factForm.addCommand(backCommand);
        }
        fillDetail();
        display.setCurrent(factForm);
    }
    
    private void fillDetail() {
        // Items are deleted from the end so the remaining indexes stay valid while the loop runs.
        for (int i = factForm.size() - 1; i >= 0; i--) {
            factForm.delete(i);
        }
        // entryIndex must fall within the file's line count. A missing or short file shows the
        // error text instead.
        if (fileLines != null && fileLines.size() > entryIndex) {
            factForm.setTitle(countryName);
            // The heading is the title row currently selected in the level-4 list.
            factForm.append(browseList.getString(browseList.getSelectedIndex())
                    + ":\n");
            
            String fact = (String) fileLines.elementAt(entryIndex);
            // A blank or whitespace-only line means the file has no entry for this title.
            if (fact.trim().length() == 0) {
                factForm.append("Information not available for selected country");
            } else {
                factForm.append(fact);
            }
        } else {
            factForm.setTitle("Error");
            factForm.append("Missing data file!");
        }
    }
    
    private void showBrowse() {
        if (browseList == null) {
            browseList = new List("Browse", List.IMPLICIT);
            browseList.setCommandListener(this);
            browseList.addCommand(backCommand);
            browseList.addCommand(nextCommand);
        }
        fillBrowse();
        display.setCurrent(browseList);
    }
    
    private void fillBrowse() {
        int i;
        for (i = browseList.size() - 1; i >= 0; i--) {
            browseList.delete(i);
        }
        switch (level) {
            case 1: //first letters of the available countries
                browseList.setTitle("Browse");
                // Letters whose slot is -1 get no row, so rows do not match letterIndex positions.
                // commandAction therefore reads the letter from the row text.
                for (i = 0; i < letterIndex.length; i++) {
                    if (letterIndex[i] != -1) {
                        browseList.append(String.valueOf((char) (i + 'A')), null);
                    }
                }
                break;
            case 2: //show countries for current letter
                browseList.setTitle("Regions");
                // Starts at the letter's first country. The stop flag is set on the first
                // non-matching name, and the loop breaks on the next pass, so only that letter's
                // run is appended.
                i = letterIndex[selectedLetter - 'A'];
                boolean stop = false;
                
                for (; i < countryData.length; i++) {
                    if (stop) {
                        break;
                    } else if (countryData[i][0].charAt(0) != selectedLetter) {
                        stop = true;
                    } else {
                        browseList.append(countryData[i][0], null);
                    }
                }
                break;
            case 3: //show regions for currently selected country
                browseList.setTitle(countryName);
                // The same region list is shown for every country.
                for (i = 0; i < regionData.length; i++) {
                    browseList.append((String) regionData[i][0], null);
                }
                break;
            case 4:
                String[] items = (String[]) regionData[selectedRegion][1];
                for (i = 0; i < items.length; i++) {
                    browseList.append(items[i], null);
                }
                break;
        }
    }
    
    private void showMainMenu() {
        if (mainMenu == null) {
            // The list is IMPLICIT, so selecting a row also calls commandAction. For the main
            // menu, commandAction ignores which command arrived and acts on the selected index.
            mainMenu = new List("Main Menu", List.IMPLICIT, menuItems, null);
            mainMenu.setCommandListener(this);
            mainMenu.addCommand(nextCommand);
        }
        display.setCurrent(mainMenu);
    }
    
    private void showAbout() {
        if (infoForm == null) {
            infoForm = new Form("About");
            infoForm.append("Mobile World Facts 2007 v1.0" + '\n'
                    + "(c) 2007 factsapp.example");
            infoForm.setCommandListener(this);
            infoForm.addCommand(backCommand);
        }
        display.setCurrent(infoForm);
    }
   
    private void showLoadError() {
        // Replaces infoForm with an error screen. Its Exit command is recognised by its label in
        // commandAction.
        infoForm = new Form("Error");
        infoForm.append("Missing configuration files!" + '\n'
                + "Looks like application archive is broken." + '\n'
                + "For support visit" + '\n');
        infoForm.setCommandListener(this);
        infoForm.addCommand(new Command("Exit", Command.EXIT, 1));
        display.setCurrent(infoForm);
    }
    
    private void showSplash() {
        // true selects the big logo used at startup. false selects the one shown while a data file
        // loads.
        splash.setImageVariant(true);
        display.setCurrent(splash);
    }

    /**
     * "/c" holds lines like "name|file". "/f" holds lines like "region|count|title|title...". For
     * example, "Economy|3|GDP|Exports|Imports" yields the titles {GDP, Exports, Imports}. A
     * missing or empty file leaves its array null, which startApp checks.
     */
    private void loadDatabase() {
        Vector countryLines;
        if ((countryLines = readLines("/c")) != null && countryLines.size() > 0) {
            countryData = new String[countryLines.size()][2];
            // All letters start at -1 and only gain a row when a country uses them.
            for (int i = 0; i < letterIndex.length; i++)
                letterIndex[i] = -1;
            
            int ndx = 0;
            int idx;
            for (Enumeration e = countryLines.elements(); e.hasMoreElements();) {
                String line = (String) e.nextElement();
                idx = line.indexOf('|');
                countryData[ndx][0] = line.substring(0, idx);
                countryData[ndx][1] = line.substring(idx + 1);
                // Assumes names start with an uppercase A to Z. For example, 'C' gives slot 2.
                int ltr = (countryData[ndx][0].charAt(0) - 'A');
                // Only the first country for each letter is recorded.
                if (letterIndex[ltr] == -1)
                    letterIndex[ltr] = ndx;
                ndx++;
            }
        }
        
        Vector regionLines;
        if ((regionLines = readLines("/f")) != null && regionLines.size() > 0) {
            regionData = new Object[regionLines.size()][2];
            
            int idx;
            int ndx = 0;
            for (Enumeration e = regionLines.elements(); e.hasMoreElements();) {
                String line = (String) e.nextElement();
                idx = line.indexOf('|');
                regionData[ndx][0] = line.substring(0, idx);
                line = line.substring(idx + 1);
                idx = line.indexOf('|');
                // count sizes the titles array, so it must match the number of titles that follow.
                int count = Integer.parseInt(line.substring(0, idx));
                line = line.substring(idx + 1);
                String[] titles = new String[count];
                int i = 0;
                while ((idx = line.indexOf('|')) != -1) {
                    titles[i++] = line.substring(0, idx);
                    line = line.substring(idx + 1);
                }
                // The last title has no trailing '|'. If the line ends with '|', nothing remains
                // and no extra title is added.
                if (line.length() > 0) {
                    titles[i] = line;
                }
                regionData[ndx][1] = titles;
                ndx++;
            }
        }
    }
        
    /**
     * Reads a resource byte by byte, ending lines at LF and dropping CR, so LF and CRLF files both
     * work. getResourceAsStream yields null for a missing resource, which makes the reader
     * constructor throw; that gives a null return here rather than an empty Vector.
     */
    private Vector readLines(String fileName) {
        Vector lines = null;
        StringBuffer sb = new StringBuffer();
        InputStreamReader reader = null;
        boolean ok = true;
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(fileName));
        } catch (Exception ioe) {
            ok = false;
        }
        if (ok) {
            lines = new Vector();
            try {
                int i;
                while ((i = reader.read()) > -1) {
                    if (i != 0x0d) {
                        if (i == 0x0a) {
                            lines.addElement(sb.toString());
                            sb = new StringBuffer();
                        } else {
                            sb.append((char) i);
                        }
                    }
                }
            } catch (Exception ioe) {
                // After a read error, the lines already collected are still returned.
                ioe.printStackTrace();
            }
            // A final line without a newline is kept.
            if (sb.length() > 0) {
                lines.addElement(sb.toString());
            }
            try {
                reader.close();
            } catch (Exception ignore) {
            }
        }
        return lines;
    }
    
    public void commandAction(Command command, Displayable present) {
        if (present == mainMenu) {
            switch (mainMenu.getSelectedIndex()) {
                case 0: // Browse location
                    level = 1;
                    showBrowse();
                    break;
                case 1: // About
                    showAbout();
                    break;
                case 2: // Exit
                    exitApp();
            }
        }
        if (present == browseList) {
            if (command == backCommand) {
                if (level > 1) {
                    level--;
                    showBrowse();
                    // Restores the row that was chosen at the level just returned to.
                    browseList.setSelectedIndex(selectionHistory[level], true);
                } else {
                    showMainMenu();
                }
            } else if (level >= 4) {
                // print specific topic
                selectedTitle = browseList.getSelectedIndex();
                selectionHistory[level] = browseList.getSelectedIndex();
                // calc index
                entryIndex = selectedTitle;
                for (int i = 0; i < selectedRegion; i++) {                    
                    entryIndex += ((String[]) regionData[i][1]).length;
                }
                // The first read for a country runs on a separate thread behind the small splash,
                // so the event thread that delivered this command is not blocked. Later titles
                // reuse the cached lines.
                if (fileLines == null) {
                    new Thread() {
                        public void run() {
                            splash.setImageVariant(false);
                            display.setCurrent(splash);
                            fileLines = readLines("/" + dataFile);
                            showDetail();
                        }
                    }.start();
                } else {
                    showDetail();
                }
            } else {
                // store selection
                switch (level) {
                    case 1:
                        // The letter is read from the row text because the rows skip letters that
                        // have no countries.
                        selectedLetter = browseList.getString(browseList
                                .getSelectedIndex()).charAt(0);
                        break;
                    case 2: 
                        countryName = browseList.getString(browseList
                                .getSelectedIndex());
                        // The row offset is added to the letter's first country. For example,
                        // letterIndex[1] = 3 and row 1 gives countryData[4].
                        int indx = letterIndex[selectedLetter - 'A']
                                + browseList.getSelectedIndex();
                        dataFile = countryData[indx][1];
                        // Clears the previous country's lines so the new file is read on the next
                        // title.
                        fileLines = null;
                        break;
                    case 3:
                        selectedRegion = browseList.getSelectedIndex();
                        break;
                }
                // Records the choice before going one level deeper.
                selectionHistory[level] = browseList.getSelectedIndex();
                level++;
                showBrowse();
            }
        }
        if (present == factForm) {
            // level is still 4 here, so the title list is rebuilt and the viewed title is
            // reselected.
            showBrowse();
            browseList.setSelectedIndex(selectionHistory[level], true);
        }
        if (present == infoForm) {
            // infoForm is either the About screen with Back or the load-error screen with Exit,
            // told apart by the command label.
            if (command.getLabel().equals("Exit")) {
                exitApp();
                return;
            }
            showMainMenu();
        }
    }
    
    private void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void pauseApp() {
    }
    
    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // Loading runs on this thread while the splash is shown. The 500 ms pause keeps the splash
        // visible before the next screen appears.
        showSplash();
        
        loadData();
        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {
        }
        // A null array means that resource was missing or empty.
        if (countryData == null || regionData == null) {
            showLoadError();
        } else {
            showMainMenu();
        }
    }
}
