/*
 * Recovers data from an unencrypted device backup directory into readable files under an output
 * directory. run first checks Manifest.plist and Info.plist. It then always exports text messages,
 * and when extras are requested it also exports contacts, vCards, photos, videos, notes, call
 * history, reminders and voice memos. Each exporter reads SQLite files from the backup through
 * openDatabase, which keeps one shared connection and closes the previous one, so the exporters
 * must run one after another. Media files are found by hashing a domain-relative path with SHA-1.
 * A shared success flag is cleared when an exporter fails, and the contact-name map built during
 * message export is reused for call history.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * One run performs the whole recovery and reports through the MainFrame given to the constructor.
 * The fields below are scratch state shared by the exporter methods, so their results depend on
 * the order run calls them in.
 */
public final class BackupRecovery implements Runnable {

    /**
     * The single open SQLite connection. openDatabase closes and replaces it, and run closes
     * whatever is left at the end. Exporters test this field rather than their local copy to
     * detect a failed open; both hold the same object because openDatabase returns this field.
     */
    private Connection dbConnection = null;
    /**
     * Reused by every exporter and overwritten each time a new query runs, so any earlier result
     * set is no longer read once the next exporter starts.
     */
    private ResultSet resultSet = null;
    /**
     * Maps each non-null ABMultiValue value, exactly as stored, to "First Last". A missing first
     * or last part becomes an empty string, so a name may carry a leading or trailing space.
     * recoverTextMessages fills it and recoverCallHistory reads it, so call history shows names
     * only because message export runs earlier in run.
     */
    private HashMap<String, String> contactNames = new HashMap<String, String>();
    private Statement statement = null;
    /**
     * Backup files are addressed as backupDir + "/" + name. Most output paths are joined with
     * DeviceBackup.fileSeparator instead.
     */
    private String backupDir = null;
    private String outputDir = null;
    /**
     * The vCard currently being written; replaced for each contact.
     */
    private File vcardFile;
    /**
     * These two flags record which photo database recoverPhotos or recoverVideos found. They
     * persist between the two calls.
     */
    private boolean hasPhotoDb = false;
    private boolean hasCameraRollDb = false;
    /**
     * Source and destination of the last media copy; overwritten on every copyMediaFile call.
     */
    private File photoSource;
    private File photoDest;
    /**
     * Source and destination of the last voice memo copy; overwritten on every memo.
     */
    private File voiceMemoSource;
    private File voiceMemoDest;
    /**
     * The prefix hashed together with directory and file name in copyMediaFile. It is switched to
     * match whichever photo database was found.
     */
    private String mediaDomain = "MediaDomain-Media";
    /**
     * When true, each exporter writes only its first row (one message, one contact, one call and
     * so on). The loops still read the remaining rows but skip them.
     */
    private boolean limitRows = true;
    private boolean recoverExtras = false;
    /**
     * Set only by isIphone when it rejects the product type. It stays empty when Info.plist is
     * missing.
     */
    private String deviceType = "";
    private MainFrame reporter;
    /**
     * Reset to true at the start of run and cleared by each exporter's outer catch, then passed to
     * showResults.
     */
    private boolean success = true;
    /**
     * Formats every exported timestamp from a millisecond Date. Because SimpleDateFormat is used
     * without explicit settings, output follows the JVM's default time zone and locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz");

    @Override
    public final void run() {

        // An encrypted or unreadable manifest ends the job here; no output files are written.
        if (isEncrypted()) {
            reporter.finish();
        } else if (isIphone()) {
            success = true;

            reporter.setBusy(true);
            reporter.setStatus("Recovering Text Messages...");
            // The plain-text export runs first. The HTML export then builds contactNames, which
            // later exporters read.
            recoverTextMessagesText(backupDir);
            recoverTextMessages(backupDir);

            // Everything in this block runs only when the constructor received recoverExtras =
            // true.
            if (recoverExtras) {

                reporter.setStatus("Recovering Contacts...");
                // Both contact exporters read the same contacts database; each reopens it through
                // openDatabase.
                recoverContacts(backupDir);
                recoverVCards(backupDir);

                reporter.setStatus("Recovering Images...");
                // Photos and videos each choose a database and set mediaDomain before copying
                // files.
                recoverPhotos(backupDir);

                reporter.setStatus("Recovering Videos...");
                recoverVideos(backupDir);

                reporter.setStatus("Recovering Notes...");
                recoverNotes(backupDir);

                reporter.setStatus("Recovering Call History...");
                recoverCallHistory(backupDir);

                reporter.setStatus("Recovering Reminders...");
                recoverReminders(backupDir);

                reporter.setStatus("Recovering Voice Memos...");
                recoverVoiceMemos(backupDir);

            }

            // Closes the connection left open by the last openDatabase call. Errors are ignored
            // because all output has already been written.
            try {
                if (dbConnection != null) {
                    dbConnection.close();
                }
            } catch (Exception e) {
            }

            reporter.setBusy(false);
            // limitRows and recoverExtras are passed through so the results view can tell what was
            // attempted; success reflects every exporter's outer catch.
            reporter.showResults(outputDir, limitRows, recoverExtras, success);

        } else {
            // Reached when Info.plist is missing or its product type starts with one of the two
            // rejected prefixes.
            reporter.showUnsupported(deviceType);
        }

    }

    /**
     * Returns false only when Manifest.plist parses and the string form of its IsEncrypted entry
     * equals "false", ignoring case. Any exception while parsing or reading that entry makes the
     * backup count as encrypted.
     */
    private boolean isEncrypted() {
        NSDictionary rootDict;
        String encrypted;

        boolean status = false;
        File manifestFile = new File(backupDir + "/Manifest.plist");

        try {
            rootDict = (NSDictionary) PropertyListParser.parse(manifestFile);
            // Any value other than "false", such as "true" or "NO", is treated as encrypted.
            encrypted = ((rootDict.objectForKey("IsEncrypted").toString()).equalsIgnoreCase("false")) ? "Unencrypted" : "Encrypted";
        } catch (Exception ex) {
            encrypted = "Encrypted";
        }

        if (encrypted.equalsIgnoreCase("Encrypted")) {
            status = true;
        } else {
            status = false;
        }

        return status;
    }

    /**
     * Returns false when Info.plist is absent or its "Product Type" starts with either rejected
     * prefix, setting deviceType in the latter case. Every other product type returns true.
     */
    private boolean isIphone() {

        boolean status = true;
        File infoFile = new File(backupDir + "/Info.plist");

        if (!infoFile.exists()) {
            return false;
        }

        try {
            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(infoFile);
            String productType = (rootDict.objectForKey("Product Type").toString());

            // Only these two prefixes are rejected; any other product type string keeps status
            // true.
            if (productType.startsWith("iPod")) {
                status = false;
                deviceType = "iPod";
            } else if (productType.startsWith("iPad")) {
                status = false;
                deviceType = "iPad";
            }

        } catch (Exception ex) {
            // A parse failure is only logged. status stays true, so recovery still proceeds on a
            // backup whose Info.plist could not be read.
            Logger.writeLog("iPhone's backup is incomplete or corrupted.");
        }

        return status;
    }

    /**
     * Only stores its arguments; no files are touched until run is called.
     */
    protected BackupRecovery(String backupDir, String outputDir, boolean limitRows, boolean recoverExtras, MainFrame frame) {
        this.backupDir = backupDir;
        this.outputDir = outputDir;
        this.limitRows = limitRows;
        this.recoverExtras = recoverExtras;
        this.reporter = frame;
    }

    /**
     * Writes each message as a block in Text-Messages/textmessages-backup.txt. The two
     * DeviceBackup version flags choose between two message table layouts and two date encodings.
     */
    private void recoverTextMessagesText(String backupDir) {
        try {
            int count = 0;
            File f = new File(backupDir + "/3d0d7e5fb2ce288813306e4d4636395e047a3d28");

            // A missing database is logged but does not clear success.
            if (!f.exists()) {
                Logger.writeLog("Database corrupted. Could not locate text-messages.");
                return;
            }

            Connection c = openDatabase(backupDir + "/3d0d7e5fb2ce288813306e4d4636395e047a3d28");

            // openDatabase returns null and clears the field on failure; this path also leaves
            // success unchanged.
            if (dbConnection == null) {
                Logger.writeLog("Database corrupted or encrypted. Could not recover text-message information.");
                return;
            }

            statement = c.createStatement();

            // Newer layout: the address comes from the handle table via handle_id, with an empty
            // string when there is no handle, and direction comes from is_from_me (1 outgoing, 0
            // incoming). Older layout: the address column is used, flags 2 means incoming and 3
            // outgoing, and rows without an address are excluded.
            if ((DeviceBackup.isIos6) || (DeviceBackup.isIos7)) {
                resultSet = statement.executeQuery("SELECT DISTINCT m.ROWID AS RowId, CASE WHEN hand.id IS NULL THEN \'\' ELSE hand.id END AS Address, m.date AS MsgDate, m.text AS Msg, (CASE m.is_from_me WHEN 1 THEN \'Outgoing\' WHEN 0 THEN \'Incoming\' ELSE \'-\' END) AS MFlag FROM message m LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id WHERE m.ROWID >0");
            } else {
                resultSet = statement.executeQuery("SELECT DISTINCT m.ROWID AS RowId, m.address AS Address, m.date AS MsgDate, m.text AS Msg, (CASE m.flags WHEN 2 THEN \'Incoming\' WHEN 3 THEN \'Outgoing\' ELSE \'-\' END) AS MFlag FROM message m WHERE m.ROWID >0 AND m.address IS NOT NULL");
            }

            // mkdirs creates any missing parent folders. The HTML export writes into the same
            // folder.
            File splitDir = new File(outputDir + DeviceBackup.fileSeparator + "Text-Messages");

            if (!splitDir.exists()) {
                splitDir.mkdirs();
            }

            // FileWriter(String) truncates any existing file, so each run replaces the previous
            // export.
            FileWriter w = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Text-Messages" + DeviceBackup.fileSeparator + "textmessages-backup.txt");

            w.append("From/To, Date, Message Data, Incoming/Outgoing");

            while (resultSet.next()) {

                // Once one record is written under limitRows, every later row is read and skipped.
                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                // Record layout example for the first row: a line separator, "--------- SMS 1
                // ---------", another separator, then "address,date,text,flag".
                w.append(DeviceBackup.lineSeparator + "--------- SMS " + count + " ---------" + DeviceBackup.lineSeparator);
                w.append(resultSet.getString("Address"));
                w.append(",");

                // Example for the newer layout: a stored value of 100 becomes (100 + 978307200) *
                // 1000 milliseconds before formatting.
                if ((DeviceBackup.isIos6) || (DeviceBackup.isIos7)) {
                    // newer message databases store dates relative to 2001
                    w.append(dateFormat.format(new Date((Long.parseLong(resultSet.getString("MsgDate")) + 978307200) * 1000)));
                } else {
                    // The older layout stores Unix seconds, so the value is only scaled to
                    // milliseconds; for example, 1000000000 becomes 1000000000000.
                    w.append(dateFormat.format(new Date(Long.parseLong(resultSet.getString("MsgDate")) * 1000)));
                }

                w.append(",");
                // Writer.append writes the text "null" when the message column is null.
                w.append(resultSet.getString("Msg"));
                w.append(",");
                w.append(resultSet.getString("MFlag"));
                w.append(DeviceBackup.lineSeparator);
            }

            w.flush();
            w.close();

        } catch (Exception e) {
            // Any SQL, file or number-parsing exception lands here, clears success and abandons
            // the remaining rows.
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover text-message information.");
        }
    }

    /**
     * Builds contactNames from the contacts database, then writes one HTML section per
     * conversation to Text-Messages/textmessages-backup.html. Each section lists message bubbles
     * with outgoing messages on the right and incoming messages on the left.
     */
    private void recoverTextMessages(String backupDir) {
        try {
            // This is the messages database. Its existence is checked only after the HTML header
            // has been written.
            File f = new File(backupDir + "/3d0d7e5fb2ce288813306e4d4636395e047a3d28");

            // Opens the contacts database. Its connection c and this statement become unusable
            // once the messages database is opened below.
            Connection c = openDatabase(backupDir + "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");
            statement = c.createStatement();

            // The inner catch ignores any failure of the name query. contactNames then stays empty
            // or partial, and the export continues showing raw addresses.
            try {
                resultSet = statement.executeQuery("select DISTINCT record_id, CASE WHEN ab.First IS NULL THEN \'\' ELSE ab.First END First, CASE WHEN ab.Last IS NULL THEN \'\' ELSE ab.Last END Last, value from ABMultiValue, ABPerson ab where value IS NOT NULL AND record_id=ab.ROWID");

                while (resultSet.next()) {
                    // When the same value belongs to several people, the last row read overwrites
                    // the earlier name.
                    contactNames.put(resultSet.getString("value"), resultSet.getString("First") + " " + resultSet.getString("Last"));
                }

            } catch (Exception e) {
            }

            File splitDir = new File(outputDir + DeviceBackup.fileSeparator + "Text-Messages");

            if (!splitDir.exists()) {
                splitDir.mkdirs();
            }

            // The styles float incoming bubbles left and outgoing ones right, with their dates on
            // the opposite side of the same row.
            FileWriter w = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Text-Messages" + DeviceBackup.fileSeparator + "textmessages-backup.html");

            w.append("<html><head><title>Text Message recovery by Retrievo</title>");
            w.append("<style>");
            w.append(" .message-address { border-top: 1px dotted #CCCCCC; border-bottom: 1px solid #CCCCCC; width: 100%; margin: 100px 0 15px; font-size: 16px; font-weight: bold; }");
            w.append(" .incoming { width: 425px; padding:10px; background-color:#EAEAEA; border-radius: 3px; word-wrap: break-word; float: left; }");
            w.append(" .outgoing { width: 425px; padding:10px; background-color:#00F435; border-radius: 3px; word-wrap: break-word;  float: right; }");
            w.append(" .incoming-date { width: 400px; background-color:white; border-radius: 3px; word-wrap: break-word; float: right; text-align: left; vertical-align: middle; margin: 0 20px; font-weight: bold;}");
            w.append(" .outgoing-date { width: 400px; background-color:white; border-radius: 3px; word-wrap: break-word; float: left; text-align: right; vertical-align: middle; margin: 0 20px; font-weight: bold;}");
            w.append("</style>");
            w.append("</head><body>");

            w.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
            w.append("<div style='width:900px; margin:0 auto;'>");
            w.append("<h1 style='text-align: center;'>Text Message recovery by Retrievo</h1>");
            w.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.retrievo.example/iphone' target='_blank'>www.retrievo.example/iphone</a></div>");

            Statement st;
            ResultSet rs1;

            int count1 = 0;
            int count2 = 0;

            // A missing messages database leaves a file with only the page heading; success is not
            // cleared.
            if (!f.exists()) {
                w.close();
                return;
            }

            // openDatabase closes the contacts connection here. Everything after this point runs
            // against the messages database.
            Connection con = openDatabase(backupDir + "/3d0d7e5fb2ce288813306e4d4636395e047a3d28");
            if (dbConnection == null) {
                w.close();
                return;
            }

            // Two statements are needed: this.statement keeps the outer conversation list open
            // while st runs per-conversation queries in the older layout. The newer layout uses
            // the prepared statement below instead of st.
            this.statement = con.createStatement();
            st = con.createStatement();

            if ((DeviceBackup.isIos6) || (DeviceBackup.isIos7)) {
                // Lists each distinct handle, ordered by most recent message. phoneAddress is the
                // raw form used for the contactNames lookup; when it is null, a fixed placeholder
                // string is looked up instead.
                resultSet = this.statement.executeQuery("SELECT DISTINCT hand.id AS Address, (CASE WHEN hand.uncanonicalized_id IS NULL THEN \'mpd-na\' ELSE hand.uncanonicalized_id END) AS phoneAddress FROM handle hand INNER JOIN  message m ON hand.ROWID = m.handle_id WHERE m.ROWID >0 ORDER BY m.date DESC");

                // Prepared once and re-executed for each handle with a new parameter, returning
                // that conversation's messages oldest first.
                PreparedStatement messageQuery = con.prepareStatement("SELECT DISTINCT m.ROWID AS RowId, CASE WHEN hand.id IS NULL THEN \'\' ELSE hand.id END AS Address, m.date AS MsgDate, m.text AS Msg, m.is_from_me AS MFlag FROM message m LEFT OUTER JOIN handle hand ON hand.ROWID = m.handle_id WHERE m.ROWID >0 AND hand.id = ? ORDER BY MsgDate ASC");

                while (resultSet.next()) {

                    // Under limitRows only the first conversation gets a section.
                    if (limitRows && count1 > 0) {
                        continue;
                    }

                    w.append("<div class='message-address'>Text Message communication with ");
                    String contactName = contactNames.get(resultSet.getString("phoneAddress"));

                    // Shows the contact name when the raw address is in the map; otherwise it
                    // shows the handle id.
                    w.append((contactName == null) ? resultSet.getString("Address") : contactName);
                    w.append("</div>");

                    count1++;
                    // Binds the handle id. Each executeQuery replaces the previous rs1.
                    messageQuery.setString(1, resultSet.getString("Address"));
                    rs1 = messageQuery.executeQuery();

                    int count3 = 0;

                    while (rs1.next()) {

                        // Under limitRows, the first written message sets both count3 and count2
                        // to 1. Every later message is then skipped, so the whole file holds a
                        // single message.
                        if (limitRows && count3 > 0 && count2 > 0) {
                            continue;
                        }

                        count3++;
                        count2++;

                        // MFlag "1" writes the date block before the bubble and "0" writes the
                        // bubble before the date. Rows with any other value produce nothing.
                        if (rs1.getString("MFlag").equalsIgnoreCase("1")) {
                            w.append("<div class='outgoing-date'>");
                            w.append(dateFormat.format(new Date((Long.parseLong(rs1.getString("MsgDate")) + 978307200) * 1000)));
                            w.append("</div>");

                            w.append("<div class='outgoing'>");
                            // Only < and > are replaced with entities; & and all other characters
                            // pass through unchanged. A null text becomes an empty bubble.
                            w.append(rs1.getString("Msg") == null ? "" : rs1.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
                            w.append("</div>");
                            w.append("<div style='clear: both; padding:10px;'></div>");
                        } else if (rs1.getString("MFlag").equalsIgnoreCase("0")) {
                            w.append("<div class='incoming'>");
                            w.append(rs1.getString("Msg") == null ? "" : rs1.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
                            w.append("</div>");

                            w.append("<div class='incoming-date'>");
                            w.append(dateFormat.format(new Date((Long.parseLong(rs1.getString("MsgDate")) + 978307200) * 1000)));
                            w.append("</div>");
                            w.append("<div style='clear: both; padding:10px;'></div>");
                        }

                    }

                }

            } else {

                // Older layout: each conversation is a group_id paired with a member address,
                // ordered by message date, newest first. A group with several member rows appears
                // once per distinct pair.
                resultSet = statement.executeQuery("SELECT DISTINCT m.group_id group_id, gm.address AS phoneAddress FROM message m, group_member gm WHERE m.ROWID >0 AND m.address IS NOT NULL AND gm.group_id = m.group_id ORDER BY date DESC");

                while (resultSet.next()) {

                    // Under limitRows only the first group gets a section.
                    if (limitRows && count2 > 0) {
                        continue;
                    }

                    w.append("<div class='message-address'>Text Message communication with ");
                    String contactName = contactNames.get(resultSet.getString("phoneAddress"));

                    w.append((contactName == null) ? resultSet.getString("phoneAddress") : contactName);
                    w.append("</div>");

                    count2++;
                    // Runs on st so the outer resultSet stays open. It fetches every message of
                    // this group, oldest first.
                    rs1 = st.executeQuery("SELECT DISTINCT m.ROWID AS RowId, m.address AS Address, m.date AS MsgDate, m.text AS Msg, m.flags AS MFlag, gm.address AS phno FROM message m, group_member gm WHERE m.ROWID >0 AND m.address IS NOT NULL AND gm.group_id = m.group_id AND m.group_id = " + resultSet.getString("group_id") + " ORDER BY date ASC");

                    int count3 = 0;
                    while (rs1.next()) {

                        // Under limitRows each group shows only its first message; together with
                        // the outer check this leaves one message in total.
                        if (limitRows && count3 > 0) {
                            continue;
                        }

                        count3++;

                        // Flags "3" are rendered as outgoing and "2" as incoming; other flags are
                        // omitted. Dates here are Unix seconds with no offset.
                        if (rs1.getString("MFlag").equalsIgnoreCase("3")) {

                            w.append("<div class='outgoing-date'>");
                            w.append(dateFormat.format(new Date(Long.parseLong(rs1.getString("MsgDate")) * 1000)));
                            w.append("</div>");

                            w.append("<div class='outgoing'>");
                            w.append(rs1.getString("Msg") == null ? "" : rs1.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
                            w.append("</div>");
                            w.append("<div style='clear: both; padding:10px;'></div>");

                        } else if (rs1.getString("MFlag").equalsIgnoreCase("2")) {

                            w.append("<div class='incoming'>");
                            w.append(rs1.getString("Msg") == null ? "" : rs1.getString("Msg").replace("<", "&lt;").replace(">", "&gt;"));
                            w.append("</div>");

                            w.append("<div class='incoming-date'>");
                            w.append(dateFormat.format(new Date(Long.parseLong(rs1.getString("MsgDate")) * 1000)));
                            w.append("</div>");
                            w.append("<div style='clear: both; padding:10px;'></div>");
                        }
                    }
                }
            }

            // Closes the two wrapper divs opened just after the head, then the document.
            w.append("</div></div></body></html>");

            w.flush();
            w.close();

        } catch (Exception e) {
            // Clears success for any failure after the header was written, including a bad date
            // value.
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover text-message information.");
        }

    }

    /**
     * Writes call records to Call-History/CallHistory.csv and CallHistory.html, newest first.
     * Flags 4 and 5 become Incoming and Outgoing, and anything else becomes "-". The HTML shows a
     * contact name where one is known, while the CSV keeps the raw address.
     */
    private void recoverCallHistory(String backupDir) {

        try {
            int count = 0;
            File f = new File(backupDir + "/2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");

            if (!f.exists()) {
                Logger.writeLog("Database corrupted. Could not locate call history.");
                return;
            }

            Connection c = openDatabase(backupDir + "/2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");

            // Open failure is logged without clearing success.
            if (dbConnection == null) {
                Logger.writeLog("Database corrupted or encrypted. Could not recover call history information.");
                return;
            }

            File splitDir = new File(outputDir + DeviceBackup.fileSeparator + "Call-History");

            if (!splitDir.exists()) {
                splitDir.mkdirs();
            }

            statement = c.createStatement();
            resultSet = statement.executeQuery("SELECT m.address AS Address, m.date as CallDate, (CASE m.flags WHEN 4 THEN \'Incoming\' WHEN 5 THEN \'Outgoing\' ELSE \'-\' END) AS MFlag, m.duration AS Duration from call m ORDER BY m.date DESC");

            // The CSV and HTML files are filled in parallel, one row of each per call.
            FileWriter w = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Call-History" + DeviceBackup.fileSeparator + "CallHistory.csv");
            FileWriter w1 = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Call-History" + DeviceBackup.fileSeparator + "CallHistory.html");
            w1.append("<html><head><title>Call History recovery by Retrievo</title>");
            w1.append("</head><body>");
            w1.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
            w1.append("<div style='width:900px; margin:0 auto;'>");
            w1.append("<h1 style='text-align: center;'>Call History recovery by Retrievo</h1>");
            w1.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.retrievo.example/iphone' target='_blank'>www.retrievo.example/iphone</a></div>");
            // The HTML table's columns match the four CSV header fields written below.
            w1.append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Contact No.</b></td><td><b>Date</b></td><td><b>Incoming/Outgoing</b></td><td><b>Duration</b> (seconds)</td></tr>");

            w.append("Contact No.");
            w.append(",");

            w.append("Date");
            w.append(",");

            w.append("Incoming/Outgoing");
            w.append(",");

            w.append("Duration");
            w.append(DeviceBackup.lineSeparator);

            // loop through the result set
            while (resultSet.next()) {

                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                w1.append("<tr>");
                w.append(resultSet.getString("Address"));
                // Exact-text lookup in the map built during message export; without a match the
                // raw address is shown.
                String contactName = contactNames.get(resultSet.getString("Address"));

                w1.append("<td>").append(contactName == null ? resultSet.getString("Address") : contactName).append("</td>");
                w.append(",");

                // Call dates are Unix seconds, so they are scaled to milliseconds without the
                // offset used for newer messages.
                w.append(dateFormat.format(new Date(Long.parseLong(resultSet.getString("CallDate")) * 1000)));
                w1.append("<td>").append(dateFormat.format(new Date(Long.parseLong(resultSet.getString("CallDate")) * 1000))).append("</td>");
                w.append(",");

                w.append(resultSet.getString("MFlag"));
                w1.append("<td>").append(resultSet.getString("MFlag")).append("</td>");
                w.append(",");

                w.append(resultSet.getString("Duration"));
                w1.append("<td>").append(resultSet.getString("Duration")).append("</td>");

                w.append(DeviceBackup.lineSeparator);

                w1.append("</tr>");

            }

            // Closing tags are written after the last row.
            w1.append("</div></table></body></html>");

            w.flush();
            w.close();

            w1.flush();
            w1.close();

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover call history information.");
        }

    }

    /**
     * Writes reminders to Reminders/Reminders.csv and Reminders.html. The query turns null
     * description and start date into empty strings and maps priority 1, 5 and 9 to High, Medium
     * and Low, with anything else becoming empty. Status is derived from completion_date.
     */
    private void recoverReminders(String backupDir) {
        try {

            int count = 0;
            File f = new File(backupDir + "/2041457d5fe04d39d0ab481178355df6781e6858");

            if (!f.exists()) {
                Logger.writeLog("Database corrupted. Could not locate reminders.");
                return;
            }

            Connection c = openDatabase(backupDir + "/2041457d5fe04d39d0ab481178355df6781e6858");

            // Open failure is logged without clearing success.
            if (dbConnection == null) {
                Logger.writeLog("Database corrupted or encrypted. Could not recover reminders information.");
                return;
            }

            File splitDir = new File(outputDir + DeviceBackup.fileSeparator + "Reminders");

            if (!splitDir.exists()) {
                splitDir.mkdirs();
            }

            statement = c.createStatement();
            resultSet = statement.executeQuery("SELECT summary AS Title, (CASE WHEN description IS NULL THEN \'\' ELSE description END ) AS Description, (CASE WHEN completion_date IS NULL THEN \'Completed\' WHEN completion_date= \'\' THEN \'Completed\'  ELSE \'Remaining\' END) AS Status, (CASE WHEN start_date IS NULL THEN \'\' ELSE start_date END) AS StrtDate, (CASE WHEN priority = 1 THEN \'High\' WHEN priority = 5 THEN \'Medium\' WHEN priority = 9 THEN \'Low\' ELSE \'\' END) AS Priority FROM CalendarItem");

            FileWriter w = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Reminders" + DeviceBackup.fileSeparator + "Reminders.csv");
            FileWriter w1 = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Reminders" + DeviceBackup.fileSeparator + "Reminders.html");
            w1.append("<html><head><title>iPhone Reminders recovery by Retrievo</title>");
            w1.append("</head><body>");
            w1.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
            w1.append("<div style='width:900px; margin:0 auto;'>");
            w1.append("<h1 style='text-align: center;'>iPhone Reminders recovery by Retrievo</h1>");
            w1.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.retrievo.example/iphone' target='_blank'>www.retrievo.example/iphone</a></div>");
            w1.append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Title</b></td><td><b>Description</b></td><td><b>Status</b></td><td><b>Start Date</b></td><td><b>Priority</b></td></tr>");

            w.append("Title");
            w.append(",");

            w.append("Description");
            w.append(",");

            w.append("Status");
            w.append(",");

            w.append("Start Date");
            w.append(",");

            w.append("Priority");
            w.append(DeviceBackup.lineSeparator);

            // loop through the result set
            while (resultSet.next()) {

                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                String cell;
                String startDate;

                w1.append("<tr>");

                w.append(resultSet.getString("Title"));
                w.append(",");

                w1.append("<td>").append(resultSet.getString("Title")).append("</td>");

                w.append(resultSet.getString("Description"));
                w.append(",");

                // Empty HTML cells get a non-breaking space so the bordered table still draws the
                // cell. The CSV column stays empty.
                cell = (resultSet.getString("Description").equals("") || resultSet.getString("Description").length() == 0) ? "&nbsp;" : resultSet.getString("Description");
                w1.append("<td>").append(cell).append("</td>");

                w.append(resultSet.getString("Status"));
                w.append(",");

                cell = (resultSet.getString("Status").equals("") || resultSet.getString("Status").length() == 0) ? "&nbsp;" : resultSet.getString("Status");
                w1.append("<td>").append(cell).append("</td>");

                // Keeps only the first nine characters before parsing; for example, "412345678.25"
                // becomes "412345678". The offset is then added and the sum scaled to
                // milliseconds.
                startDate = (resultSet.getString("StrtDate").length() > 9) ? resultSet.getString("StrtDate").substring(0, 9) : resultSet.getString("StrtDate");
                // An empty start date writes an empty CSV field. Any non-empty value must parse as
                // a long, otherwise the exception ends the export.
                w.append(((startDate.length() == 0) || (startDate == "") || (startDate == null)) ? "" : dateFormat.format(new Date((Long.parseLong(startDate) + 978307200) * 1000)));
                w.append(",");

                // The HTML cell repeats the same conversion, using a non-breaking space when the
                // date is empty.
                cell = ((startDate.length() == 0) || (startDate == null)) ? "&nbsp;" : dateFormat.format(new Date((Long.parseLong(startDate) + 978307200) * 1000));
                w1.append("<td>").append(cell).append("</td>");

                w.append(resultSet.getString("Priority"));
                w.append(DeviceBackup.lineSeparator);

                cell = (resultSet.getString("Priority").equals("") || resultSet.getString("Priority").length() == 0) ? "&nbsp;" : resultSet.getString("Priority");
                w1.append("<td>").append(cell).append("</td>");

                w1.append("</tr>");

            }

            // Closing tags are written after the last row.
            w1.append("</div></table></body></html>");

            w.flush();
            w.close();

            w1.flush();
            w1.close();

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover reminders information.");
        }

    }

    /**
     * Copies each recording listed in the ZRECORDING table into Voice-Memos. It locates the backup
     * file by the SHA-1 of a domain path and names the copy from characters of the stored path.
     */
    private void recoverVoiceMemos(String backupDir) {

        try {
            String recordingPath;
            String domainPath;
            String stamp;
            int count = 0;
            File f = new File(backupDir + "/303e04f2a5b473c5ca2127d65365db4c3e055c05");

            // Unlike the other exporters, a missing voice-memo database clears success.
            if (!f.exists()) {
                success = false;
                Logger.writeLog("Database corrupted or encrypted. Could not recover voice memo information.");
                return;
            }

            Connection c = openDatabase(backupDir + "/303e04f2a5b473c5ca2127d65365db4c3e055c05");

            // Open failure is only logged.
            if (dbConnection == null) {
                Logger.writeLog("Database corrupted. Could not locate voice memos.");
                return;
            }

            statement = c.createStatement();
            resultSet = statement.executeQuery("SELECT DISTINCT ZPATH FROM ZRECORDING");

            File mediaDir = new File(outputDir + DeviceBackup.fileSeparator + "Voice-Memos");

            if (!mediaDir.exists()) {
                mediaDir.mkdirs();
            }

            while (resultSet.next()) {

                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                recordingPath = resultSet.getString("ZPATH");
                // Example: ZPATH "/var/mobile/Media/X/y" becomes "MediaDomain-Media/X/y" after the
                // prefix is removed.
                domainPath = "MediaDomain-Media" + recordingPath.replace("/var/mobile/Media", "");

                // Drops the first 29 characters of the original path. A shorter path throws here,
                // outside the inner try, which ends the whole loop and clears success.
                stamp = recordingPath.substring(29);

                // Rearranges characters of stamp; for example, "ABCDEFGHIJKLMNO" gives
                // "EF-GH-ABCD-JK-LM-NO.m4r". The character at index 8 is dropped, and stamp needs
                // at least 15 characters.
                recordingPath = stamp.substring(4, 6) + "-" + stamp.substring(6, 8) + "-" + stamp.substring(0, 4) + "-" + stamp.substring(9, 11) + "-" + stamp.substring(11, 13) + "-" + stamp.substring(13, 15) + ".m4r";

                // getBytes uses the platform default charset, so the hash matches only when the
                // path encodes the same way there.
                byte[] pathBytes = domainPath.getBytes();

                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    byte[] digest = md.digest(pathBytes);
                    String sha1 = toHex(digest);

                    // The source file name is the 40 lowercase hex digits of the SHA-1 digest.
                    voiceMemoSource = new File(this.backupDir + "/" + sha1);
                    voiceMemoDest = new File(outputDir + DeviceBackup.fileSeparator + "Voice-Memos" + DeviceBackup.fileSeparator + recordingPath);

                    // Skips any memo whose destination, after canonicalization, falls outside the
                    // Voice-Memos folder.
                    if (!isWithin(mediaDir, voiceMemoDest)) {
                        continue;
                    }

                    // The true argument preserves the file's modification date. The inner catch
                    // swallows each failed copy, so one missing memo neither stops the rest nor
                    // clears success.
                    FileUtils.copyFile(voiceMemoSource, voiceMemoDest, true);

                } catch (Exception e) {
                }

            }

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover voice memo information.");
        }

    }

    /**
     * Finds a photo database and copies each still image listed there through copyMediaFile, after
     * setting mediaDomain to match the database.
     */
    private void recoverPhotos(String backupDir) {

        try {
            String filename;
            String directory;
            int count = 0;
            File f = new File(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");
            File g = new File(backupDir + "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

            // The first database wins when both exist. If neither exists, the flags keep whatever
            // they held before (false at the start of a run).
            if (f.exists()) {
                hasPhotoDb = true;
                hasCameraRollDb = false;
                mediaDomain = "MediaDomain-Media";
            } else {
                if (g.exists()) {
                    hasPhotoDb = false;
                    hasCameraRollDb = true;
                    mediaDomain = "CameraRollDomain-Media";
                }
            }

            if (hasPhotoDb) {
                Connection c = openDatabase(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");

                // A failed open returns without logging or clearing success.
                if (dbConnection == null) {
                    return;
                }

                statement = c.createStatement();
                // Rows with zero duration are treated as photos; recoverVideos takes the rows with
                // duration > 0 from the same table.
                resultSet = statement.executeQuery("SELECT DISTINCT primaryKey, directory, filename from Photo where duration = 0");

                // loop through the result set
                while (resultSet.next()) {

                    if (limitRows && count > 0) {
                        continue;
                    }

                    count++;
                    directory = resultSet.getString("directory");
                    filename = resultSet.getString("filename");

                    // copyMediaFile hashes mediaDomain + "/" + directory + "/" + filename, so the
                    // domain set above must match this database.
                    copyMediaFile(directory, filename);

                }
            } else if (hasCameraRollDb) {
                Connection c1 = openDatabase(backupDir + "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

                if (dbConnection == null) {
                    Logger.writeLog("Database corrupted or encrypted. Could not recover photos information.");
                    return;
                }

                statement = c1.createStatement();
                // Stills are rows with nonzero width and sort token whose type identifier differs
                // from the movie type string.
                resultSet = statement.executeQuery("SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER != 'com.apple.quicktime-movie'");

                while (resultSet.next()) {

                    if (limitRows && count > 0) {
                        continue;
                    }

                    count++;
                    directory = resultSet.getString("ZDIRECTORY");
                    filename = resultSet.getString("ZFILENAME");
                    copyMediaFile(directory, filename);
                }

            } else {
                // Reached only when neither database file exists and no earlier call set a flag.
                Logger.writeLog("Database corrupted. Could not locate photos.");
            }

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover photos information.");
        }

    }

    /**
     * Mirrors recoverPhotos with the opposite filters. It repeats the database choice itself, so
     * it does not rely on recoverPhotos having run.
     */
    private void recoverVideos(String backupDir) {

        try {
            String filename;
            String directory;
            int count = 0;
            File f = new File(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");
            File g = new File(backupDir + "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

            if (f.exists()) {
                hasPhotoDb = true;
                hasCameraRollDb = false;
                mediaDomain = "MediaDomain-Media";
            } else {
                if (g.exists()) {
                    hasPhotoDb = false;
                    hasCameraRollDb = true;
                    mediaDomain = "CameraRollDomain-Media";
                }
            }

            if (hasPhotoDb) {
                Connection c = openDatabase(backupDir + "/bedec6d42efe57123676bfa31e98ab68b713195f");

                if (dbConnection == null) {
                    return;
                }

                statement = c.createStatement();
                // Rows with positive duration are treated as videos.
                resultSet = statement.executeQuery("SELECT DISTINCT primaryKey, directory, filename from Photo where duration > 0");

                // loop through the result set
                while (resultSet.next()) {

                    if (limitRows && count > 0) {
                        continue;
                    }

                    count++;
                    directory = resultSet.getString("directory");
                    filename = resultSet.getString("filename");

                    copyMediaFile(directory, filename);

                }
            } else if (hasCameraRollDb) {
                Connection c1 = openDatabase(backupDir + "/12b144c0bd44f2b3dffd9186d3f9c05b917cee25");

                if (dbConnection == null) {
                    Logger.writeLog("Database corrupted or encrypted. Could not recover videos information.");
                    return;
                }

                statement = c1.createStatement();
                // Only rows whose type identifier equals the movie type string are copied here.
                resultSet = statement.executeQuery("SELECT DISTINCT Z_PK, ZDIRECTORY, ZFILENAME FROM ZGENERICASSET WHERE ZWIDTH !=0 and ZSORTTOKEN !=0 AND ZUNIFORMTYPEIDENTIFIER = 'com.apple.quicktime-movie'");

                while (resultSet.next()) {

                    if (limitRows && count > 0) {
                        continue;
                    }

                    count++;
                    directory = resultSet.getString("ZDIRECTORY");
                    filename = resultSet.getString("ZFILENAME");
                    copyMediaFile(directory, filename);
                }

            } else {
                Logger.writeLog("Database corrupted. Could not locate videos.");
            }

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover videos information.");
        }

    }

    /**
     * Writes one vCard 3.0 file per ABPerson row into Contacts/vCards. Each card holds the name,
     * organization and title, followed by one TEL or EMAIL line per matching ABMultiValue row.
     */
    private void recoverVCards(String backupDir) {

        try {
            int count = 0;
            File f = new File(backupDir + "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");

            if (!f.exists()) {
                Logger.writeLog("Database corrupted. Could not locate contacts.");
                return;
            }

            Connection c = openDatabase(backupDir + "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");

            if (dbConnection == null) {
                Logger.writeLog("Database corrupted or encrypted. Could not recover contacts information.");
                return;
            }

            statement = c.createStatement();
            // Commas in first and last names are turned into colons and nulls into empty strings.
            // Organization, department and title also default to empty. Rows are ordered by first
            // and then last name.
            resultSet = statement.executeQuery("SELECT ROWID, IFNULL((CASE First WHEN LENGTH(First)<1 THEN \'Unknown\' ELSE Replace(First, \',\', \':\') END), \'\') AS fName, IFNULL(Replace(Last, \',\', \':\'), \'\') AS lName, (CASE WHEN Organization IS NULL THEN \'\' ELSE Organization END) AS Org, (CASE WHEN Department IS NULL THEN \'\' ELSE Department END) AS Dept, (CASE WHEN JobTitle IS NULL THEN \'\' ELSE JobTitle END) As Title FROM ABPerson ORDER BY fName, lName");

            // This path is joined with "/" while the file paths below use
            // DeviceBackup.fileSeparator.
            File vCardDir = new File(outputDir + "/Contacts/vCards");

            if (!vCardDir.exists()) {
                vCardDir.mkdirs();
            }

            while (resultSet.next()) {

                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                // The file name is the two sanitized names joined by a space; for example, fName
                // "a b" and lName "c" give "a-b c.vcf".
                vcardFile = new File(outputDir + DeviceBackup.fileSeparator + "Contacts" + DeviceBackup.fileSeparator + "vCards" + DeviceBackup.fileSeparator + sanitizeFileName(resultSet.getString("fName")) + " " + sanitizeFileName(resultSet.getString("lName")) + ".vcf");

                // When both names are empty, the trimmed path before ".vcf" ends in a backslash
                // separator and the file becomes "Unknown.vcf" in that folder. Only a backslash is
                // tested.
                if (vcardFile.toString().split(".vcf")[0].trim().endsWith("\\")) {
                    vcardFile = new File(vcardFile.toString().split(".vcf")[0].trim() + "Unknown.vcf");
                }

                // An existing file, from an earlier contact or an earlier run, gets a numbered
                // name from uniqueFileName instead of being overwritten.
                if (vcardFile.exists()) {
                    vcardFile = new File(uniqueFileName(vcardFile.toString()));
                }

                FileWriter w1 = new FileWriter(vcardFile);

                w1.write("BEGIN:VCARD" + DeviceBackup.lineSeparator);
                w1.write("VERSION:3.0" + DeviceBackup.lineSeparator);
                w1.write("N;CHARSET=UTF-8:" + resultSet.getString("lName") + ";" + resultSet.getString("fName") + DeviceBackup.lineSeparator);
                w1.write("FN;CHARSET=UTF-8:" + resultSet.getString("fName") + " " + resultSet.getString("lName") + DeviceBackup.lineSeparator);
                // ORG carries organization and department separated by a semicolon.
                w1.write("ORG;CHARSET=utf-8;ENCODING=QUOTED-PRINTABLE:" + resultSet.getString("Org") + ";" + resultSet.getString("Dept") + DeviceBackup.lineSeparator);
                w1.write("TITLE;CHARSET=UTF-8:" + resultSet.getString("Title") + DeviceBackup.lineSeparator);

                // A second statement on the same connection reads this person's values while the
                // outer resultSet stays open. It is closed after each contact.
                Statement stmt = c.createStatement();
                // The CASE maps property and label pairs to vCard property prefixes, and the value
                // follows directly after its prefix. Pairs with no mapping become 'N/A' and are
                // filtered out.
                ResultSet rs1 = stmt.executeQuery("SELECT DISTINCT UID, record_id, CASE WHEN property=3 AND label=1 THEN \'TEL;CHARSET=UTF-8;TYPE=CELL:\'" + "WHEN property=3 AND label=2 THEN \'TEL;CHARSET=UTF-8;TYPE=HOME:\'" + "WHEN property=3 AND label=3 THEN \'TEL;CHARSET=UTF-8;TYPE=IPHONE:\'" + "WHEN property=3 AND label=4 THEN \'TEL;CHARSET=UTF-8;TYPE=WORK:\'" + "WHEN property=3 AND label=5 THEN \'TEL;CHARSET=UTF-8;TYPE=MAIN:\'" + "WHEN property=3 AND label=6 THEN \'TEL;CHARSET=UTF-8;TYPE=HOMEFAX:\'" + "WHEN property=3 AND label=7 THEN \'TEL;CHARSET=UTF-8;TYPE=WORKFAX:\'" + "WHEN property=3 AND label=8 THEN \'TEL;CHARSET=UTF-8;TYPE=OTHERFAX:\'" + "WHEN property=3 AND label=9 THEN \'TEL;CHARSET=UTF-8;TYPE=PAGER:\'" + "WHEN property=3 AND label=10 THEN \'TEL;CHARSET=UTF-8;TYPE=OTHER:\'" + "WHEN property=4 AND label=2 THEN \'EMAIL;CHARSET=UTF-8;TYPE=HOME:\'" + "WHEN property=4 AND label=4 THEN \'EMAIL;CHARSET=UTF-8;TYPE=WORK:\'" + "WHEN property=4 AND label=10 THEN \'EMAIL;TYPE=INTERNET;TYPE=OTHER:\'" + "ELSE \'N/A\'END AS Type," + "CASE WHEN value IS NULL THEN \'\'" + "ELSE value END AS Value from ABMultiValue where Type != \'N/A\' AND record_id=" + resultSet.getString("ROWID") + " ORDER BY UID");

                while (rs1.next()) {
                    w1.write(rs1.getString("Type") + rs1.getString("Value") + DeviceBackup.lineSeparator);
                }
                stmt.close();

                // Every card is closed and its writer closed before the next row is read.
                w1.write("END:VCARD" + DeviceBackup.lineSeparator);

                w1.flush();
                w1.close();
            }
        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover contacts information.");
        }

    }

    /**
     * Writes Contacts/contacts-backup.csv with one line per person: first name, last name and all
     * of that person's values in one column.
     */
    private void recoverContacts(String backupDir) {

        try {
            int count = 0;
            File f = new File(backupDir + "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");

            if (!f.exists()) {
                Logger.writeLog("Database corrupted. Could not locate contacts.");
                return;
            }

            Connection c = openDatabase(backupDir + "/31bb7ba8914766d4ba40d6dfb6113c8b614be442");

            if (dbConnection == null) {
                Logger.writeLog("Database corrupted or encrypted. Could not recover contacts information.");
                return;
            }

            statement = c.createStatement();
            // The outer join keeps people with no values, and GROUP_CONCAT joins each person's
            // values with " | " after commas become colons. For example, the values "a,b" and "c"
            // give "a:b | c".
            resultSet = statement.executeQuery("SELECT ROWID, IFNULL((CASE First WHEN LENGTH(First)<1 THEN \'Unknown\' ELSE Replace(First, \',\', \':\') END), \'\') AS fName, IFNULL(Replace(Last, \',\', \':\'), \'\') AS lName, GROUP_CONCAT(Replace(ABMultiValue.value, \',\',\':\'), \' | \') AS Contacts, record_id FROM ABPerson LEFT OUTER JOIN ABMultiValue ON ROWID=record_id GROUP BY ABPerson.ROWID ORDER BY fName, lName");

            File splitDir = new File(outputDir + DeviceBackup.fileSeparator + "Contacts");

            if (!splitDir.exists()) {
                splitDir.mkdirs();
            }

            // This path is joined with "/", unlike the folder created above.
            FileWriter w = new FileWriter(outputDir + "/Contacts/contacts-backup.csv");

            w.append("First Name");
            w.append(",");

            w.append("Last Name");
            w.append(",");

            w.append("Contact(s)");
            w.append(DeviceBackup.lineSeparator);

            // loop through the result set
            while (resultSet.next()) {

                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                w.append(resultSet.getString("fName"));
                w.append(",");

                w.append(resultSet.getString("lName"));
                w.append(",");

                // A person without values has a null Contacts column, written as an empty field.
                w.append((resultSet.getString("Contacts") == null) ? "" : resultSet.getString("Contacts"));
                w.append(DeviceBackup.lineSeparator);
            }

            w.flush();
            w.close();

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover contacts information.");
        }

    }

    /**
     * Writes each note body from ZNOTEBODY twice: unchanged inside an HTML table cell, and
     * converted to plain text in notes-backup.txt.
     */
    private void recoverNotes(String backupDir) {

        try {
            int count = 0;
            File f = new File(backupDir + "/ca3bc056d4da0bbf88b5fb3be254f3b7147e639c");

            if (!f.exists()) {
                Logger.writeLog("Database corrupted. Could not locate notes.");
                return;
            }

            Connection c = openDatabase(backupDir + "/ca3bc056d4da0bbf88b5fb3be254f3b7147e639c");

            // Open failure is logged without clearing success.
            if (dbConnection == null) {
                Logger.writeLog("Database corrupted or encrypted. Could not recover notes information.");
                return;
            }

            statement = c.createStatement();
            resultSet = statement.executeQuery("SELECT DISTINCT ZCONTENT FROM ZNOTEBODY");

            File notesDir = new File(outputDir + DeviceBackup.fileSeparator + "Notes");

            if (!notesDir.exists()) {
                notesDir.mkdirs();
            }

            FileWriter w = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Notes" + DeviceBackup.fileSeparator + "notes-backup.txt");
            FileWriter w1 = new FileWriter(outputDir + DeviceBackup.fileSeparator + "Notes" + DeviceBackup.fileSeparator + "notes-backup.html");
            w1.append("<html><head><title>iPhone Notes recovery by Retrievo</title>");
            w1.append("</head><body>");
            w1.append("<div style='width: 100%; font-family: Arial; font-size: 14px;'>");
            w1.append("<div style='width:900px; margin:0 auto;'>");
            w1.append("<h1 style='text-align: center;'>iPhone Notes recovery by Retrievo</h1>");
            w1.append("<div style='text-align: center; font-size: 16px;'><a href='http://www.retrievo.example/iphone' target='_blank'>www.retrievo.example/iphone</a></div>");
            w1.append("<div style='text-align: center; margin: 0 auto;'><table cellspacing='0px' cellpadding='10px' border='1' style='margin: 0 auto; margin-top: 50px;'><tr><td><b>Serial No.</b></td><td><b>Note Content</b></td></tr>");

            // loop through the result set
            while (resultSet.next()) {

                if (limitRows && count > 0) {
                    continue;
                }

                count++;

                // have to remove internal html
                String content = resultSet.getString("ZCONTENT");
                // The numbered row holds the note's stored HTML exactly as read.
                w1.append("<tr><td>").append(Integer.toString(count)).append("</td><td>").append(content).append("</td></tr>");
                // Example: "<div>Hi&nbsp;there</div><b>x</b>" becomes "Hi there", a line
                // separator, then "x". The closing div is turned into a separator before the
                // remaining tags are stripped non-greedily.
                String plainText = content.replace("</div>", DeviceBackup.lineSeparator).replace("&nbsp;", " ").replace("<br>", DeviceBackup.lineSeparator).replaceAll("\\<.*?\\>", "");

                w.append("--------- Note " + count + " ---------" + DeviceBackup.lineSeparator);
                w.append(plainText);
                w.append(DeviceBackup.lineSeparator);
            }

            // Closing tags are written after the last note.
            w1.append("</div></table></body></html>");

            w.flush();
            w.close();

            w1.flush();
            w1.close();

        } catch (Exception e) {
            success = false;
            Logger.writeLog("Database corrupted or encrypted. Could not recover notes information.");
        }

    }

    /**
     * Copies one media file from the backup to outputDir/directory/fileName. The backup file is
     * found by hashing mediaDomain + "/" + directory + "/" + fileName with SHA-1, so the caller
     * must set mediaDomain first. Any exception skips the file silently without clearing success.
     */
    private void copyMediaFile(String directory, String fileName) {

        String domain = mediaDomain + "/" + directory + "/" + fileName;
        byte[] pathBytes = domain.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(pathBytes);
            String sha1 = toHex(digest);

            photoSource = new File(backupDir + "/" + sha1);
            photoDest = new File(outputDir + "/" + directory + "/" + fileName);

            // The copy is skipped when the destination's canonical path falls outside outputDir.
            if (!isWithin(new File(outputDir), photoDest)) {
                return;
            }

            // The true argument keeps the source's modification date on the copy.
            FileUtils.copyFile(photoSource, photoDest, true);

        } catch (Exception e) {
        }

    }

    /**
     * Canonicalization resolves "." and ".." and symbolic links, and Path.startsWith compares
     * whole name elements. So "/out/a" is within "/out" but "/outer/a" is not. An IOException from
     * canonicalization propagates to the caller.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        return target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
    }

    /**
     * Formats each byte as two lowercase hex digits, treating a negative byte as unsigned so -1
     * becomes "ff". A 20-byte SHA-1 digest gives 40 characters, and an empty array gives "".
     */
    private static String toHex(byte[] bytes) {

        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return formatter.toString();

    }

    /**
     * Closes the shared connection, loads the SQLite JDBC driver and opens path as the new shared
     * connection. Any failure leaves the field null and returns null, which is how callers detect
     * it.
     */
    private Connection openDatabase(String path) {

        try {
            // The previous database's connection is closed before the next one opens.
            if (dbConnection != null) {
                dbConnection.close();
                dbConnection = null;
            }
            // Loading the class registers the driver with DriverManager before the connection URL
            // is used.
            Class.forName("org.sqlite.JDBC");
            dbConnection = DriverManager.getConnection("jdbc:sqlite:" + path);
        } catch (Exception e) {
            dbConnection = null;
        }

        return dbConnection;

    }

    /**
     * Keeps '.' and every character Character.isJavaIdentifierPart accepts (letters, digits, '_',
     * '$' among others) and replaces each other character with '-'. For example, "a b/c" becomes
     * "a-b-c". An empty name stays empty.
     */
    private static String sanitizeFileName(String name) {

        StringBuilder sb = new StringBuilder();

        for (char ch : name.toCharArray()) {
            if (ch == '.') {
                sb.append(ch);
            } else if (Character.isJavaIdentifierPart(ch)) {
                sb.append(ch);
            } else {
                sb.append("-");
            }
        }

        return sb.toString();

    }

    /**
     * Appends "-n" before ".vcf" with the smallest n from 1 up that names no existing file. For
     * example, when "card.vcf" and "card-1.vcf" exist, it returns "card-2.vcf". If the given file
     * does not exist the loop never runs and the result ends in "-0.vcf".
     */
    private static String uniqueFileName(String filePath) {

        int n = 0;
        boolean searching = true;

        File file = new File(filePath);

        String parent = file.getParent();
        String name = file.getName();

        while (searching) {

            if (file.exists()) {
                n += 1;
                // Each attempt rebuilds the name from the original base name, so numbers do not
                // accumulate, as in "card-1-2".
                file = new File(parent + DeviceBackup.fileSeparator + (name.split(".vcf")[0].trim()) + "-" + n + ".vcf");
            } else {
                searching = false;
            }

        }

        return parent + DeviceBackup.fileSeparator + (name.split(".vcf")[0].trim()) + "-" + n + ".vcf";

    }

}
