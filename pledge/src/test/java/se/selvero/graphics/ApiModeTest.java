/*
 * Tests the API entry points against one PledgeStorageImpl that start builds in a temporary home.
 * start unlocks it with its default and stores two HOTP profiles on SECRET, one open and one
 * locked with PIN 4321. Every test shares that storage and the StubServer. getprofiles is read
 * from the output of a child JVM started with the same home. Every other URI goes through run,
 * which starts UriHandler on its own thread, clicks through each APIDialog in the order given and
 * returns the first callback word.
 */
package se.selvero.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Branding;
import unnamed.HotpSpec;
import unnamed.PledgeDialogManager;
import unnamed.PledgeStorageImpl;
import unnamed.TokenEntry;
import unnamed.TotpGenerator;
import unnamed.TotpSpec;
import unnamed.UriHandler;
import unnamed.UsernamePassword;

/**
 * API mode: getprofiles runs through Pledge.main in a child JVM and its printed line is read; the
 * other URIs go through UriHandler with the program's own dialogs, answered by their buttons, and
 * the callbacks are recorded as the launcher would print them.
 */
public class ApiModeTest {

    /**
     * The HOTP key in hex shared by both stored profiles and the OCRA profile. The expected codes
     * at counters 0 and 1 are computed from it with OtpCodes.
     */
    private static final String SECRET = "3132333435363738393031323334353637383930";
    private static StubServer server;
    /**
     * Also read by the child JVM in the getprofiles test, which is given the same user.home.
     */
    private static PledgeStorageImpl storage;

    @BeforeClass
    public static void start() throws Exception {
        GuiTestSupport.useTempHome();
        server = new StubServer();
        server.configure();
        // The storage is unlocked before the entries are written.
        storage = new PledgeStorageImpl();
        storage.unlockWithDefault();
        store("api-plain", null);
        store("api-locked", "4321");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Stores an entry, a default Branding and an HotpSpec at counter "0". The lock type is 1 when
     * a PIN is given and 0 otherwise, and the same PIN is passed to putData.
     */
    private static void store(String id, String pin) {
        TokenEntry entry = new TokenEntry();
        entry.setProfileID(id);
        entry.setName("Name " + id);
        entry.setLockType(pin == null ? 0 : 1);
        storage.putEntry(id, entry);
        storage.setAttributes(id, new Branding());
        storage.putData(id, pin, new HotpSpec(SECRET, "0", id));
    }

    /** Runs a URI as the launcher does and answers each dialog in turn. */
    private static String run(String uri, String... answers) throws Exception {
        // Callbacks arrive on the handler's thread, and the queue hands the first result over to
        // the test thread.
        BlockingQueue<String> result = new LinkedBlockingQueue<String>();
        UriHandler.Callback callback = new UriHandler.Callback() {
            // Errors, failed downloads and cancelled dialogs all produce downloadprofilefailed, so
            // tests cannot tell them apart by the returned text.
            public void onError(String text) { result.add("downloadprofilefailed"); }
            public void onOtpReady(String otp) { result.add("getotp " + otp); }
            public void onDownloadFailed() { result.add("downloadprofilefailed"); }
            public void onDialogCancelled() { result.add("downloadprofilefailed"); }
            public void onProfilesListed(String[] names, String[] ids) {
                result.add("getprofiles " + String.join(",", names) + "|" + String.join(",", ids));
            }
            public void onOtpCancelled() { result.add("getotpfailed"); }
            public void onProfileSaved(String id) { result.add("downloadprofile " + id); }
        };
        // The handler's work happens in its constructor. It runs on a separate thread so the test
        // thread stays free to find and answer its dialogs.
        new Thread(() -> new UriHandler(callback, new PledgeDialogManager(storage, ""), storage, uri)).start();
        APIDialog dialog = null;
        // Each answer is a button label, optionally followed by '=' and text for the dialog's
        // visible text fields. For example, "OK=4321" types 4321 and clicks OK, while "CANCEL"
        // only clicks. The split limit of 2 keeps any later '=' inside the text.
        for (String answer : answers) {
            // Passing the dialog just answered makes the wait skip it while it may still be
            // showing.
            dialog = awaitDialog(dialog);
            APIDialog shown = dialog;
            String[] parts = answer.split("=", 2);
            if (parts.length == 2) {
                GuiTestSupport.onEdt(() -> fill(shown, parts[1]));
            }
            GuiTestSupport.click(GuiTestSupport.findLabel(shown, parts[0]));
        }
        // Waits up to 30 seconds. A null result means no callback fired, and the caller's
        // assertEquals then fails.
        String answer = result.poll(30, TimeUnit.SECONDS);
        // Disposes every frame so the next run cannot find this run's dialogs.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        return answer;
    }

    /** The next dialog shown, other than the one answered before. */
    private static APIDialog awaitDialog(APIDialog previous) throws Exception {
        // A one-element array lets the lambda hand the found dialog back out.
        APIDialog[] found = new APIDialog[1];
        GuiTestSupport.waitFor("a dialog", () -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof APIPledge && frame.isShowing()) {
                    found[0] = GuiTestSupport.find(frame, APIDialog.class);
                    if (found[0] != null && found[0] != previous) {
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Fills only direct children and skips hidden fields; nested containers are not searched.
     */
    private static void fill(Container root, String text) {
        for (Component child : root.getComponents()) {
            if (child instanceof JTextField && child.isVisible()) {
                ((JTextField) child).setText(text);
            }
        }
    }

    @Test
    public void launcherPrintsStoredProfilesForGetprofiles() throws Exception {
        // The child JVM gets the same user.home, so it reads the profiles stored in start.
        String home = System.getProperty("user.home");
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "se.selvero.graphics.Pledge", "pledgeapi://getprofiles?jarpath=" + home + "/pledge.jar")
                .redirectErrorStream(true).start();
        // readAllBytes reads until the child closes its merged output, so the whole printed text
        // is searched.
        String output = new String(child.getInputStream().readAllBytes(), "UTF-8");
        java.util.regex.Matcher line = java.util.regex.Pattern
                .compile("<pledgeapi>getprofiles (.*)</pledgeapi>").matcher(output);
        assertTrue(output, line.find());
        // The list alternates name and id. Names are expected with '+' for spaces, so
        // "Name+api-plain" must come directly before "api-plain".
        java.util.List<String> pairs = java.util.Arrays.asList(line.group(1).split(","));
        // Two entries per stored profile. The count comes from the shared storage, which the other
        // tests may already have added to.
        assertEquals(2 * storage.listNames().size(), pairs.size());
        assertEquals(pairs.indexOf("Name+api-plain") + 1, pairs.indexOf("api-plain"));
        assertEquals(pairs.indexOf("Name+api-locked") + 1, pairs.indexOf("api-locked"));
        assertTrue(pairs.contains("api-locked"));
    }

    @Test
    public void getotpGivesCodeAndRefusesWrongPin() throws Exception {
        // Each getotp run answers a first dialog with OK, then the PIN dialog with the given text
        // or button.
        String uri = "pledgeapi://getotp?appname=Shop&profileid=api-locked&jarpath=x";
        // A wrong PIN and a cancel at the PIN both fail. The expected codes move only from counter
        // 0 to 1 across the two successes, so neither failure uses up a code.
        assertEquals("getotpfailed", run(uri, "OK", "OK=1111"));
        assertEquals("getotp " + OtpCodes.hotp(SECRET, 0, 6), run(uri, "OK", "OK=4321"));
        assertEquals("getotpfailed", run(uri, "OK", "CANCEL=4321"));
        assertEquals("getotp " + OtpCodes.hotp(SECRET, 1, 6), run(uri, "OK", "OK=4321"));
        // Cancelling the first dialog fails before any PIN is asked.
        assertEquals("getotpfailed", run(uri, "CANCEL"));
        // A malformed percent escape in appname reports downloadprofilefailed with no dialog
        // answered.
        assertEquals("downloadprofilefailed",
                run("pledgeapi://getotp?appname=%zz&profileid=api-locked&jarpath=x"));

        TokenEntry ocra = new TokenEntry();
        ocra.setProfileID("api-ocra");
        ocra.setName("Name api-ocra");
        storage.putEntry("api-ocra", ocra);
        storage.setAttributes("api-ocra", new Branding());
        // The OCRA profile is stored as UsernamePassword text: the bracketed suite, then SECRET
        // and empty fields. With question 00000000 the expected code is fixed.
        storage.putData("api-ocra", null, new UsernamePassword(
                "OCRA:[OCRA-1:HOTP-SHA1-6:QN08]:" + SECRET + ":::::", "api-ocra"));
        assertEquals("getotp 237653", run(
                "pledgeapi://getotp?appname=Shop&profileid=api-ocra&jarpath=x", "OK", "OK=00000000"));
    }

    @Test
    public void downloadprofileStoresProfileFromStandIn() throws Exception {
        // Downloading user code HOTP1 saves it under the id bank-hotp, and its stored spec is
        // expected to give counter 0 of the recorded key.
        assertEquals("downloadprofile bank-hotp",
                run("pledgeapi://downloadprofile?appname=Bank&profileid=HOTP1&jarpath=x", "OK"));
        String secret = server.issuedKey("HOTP1").split(":")[1];
        HotpSpec stored = (HotpSpec) storage.getData("bank-hotp", null);
        assertEquals(OtpCodes.hotp(secret, 0, 6), unnamed.HotpGenerator.generateHotp(stored));

        // Cancelling the PIN choice for PIN1 stores nothing. Answering 2580 stores locked-hotp,
        // reachable with that PIN.
        assertEquals("downloadprofilefailed", run("pledge://PIN1?jarpath=x", "OK", "CANCEL"));
        assertFalse(storage.listNames().contains("locked-hotp"));
        assertEquals("downloadprofile locked-hotp", run("pledge://PIN1?jarpath=x", "OK", "OK=2580"));
        assertTrue(storage.containsEntry("locked-hotp", "2580"));

        assertEquals("downloadprofilefailed",
                run("pledgeapi://downloadprofile?appname=Bank&profileid=NOPE&jarpath=x", "OK"));
    }

    @Test
    public void otpauthEnrollmentStoresProfileWithRfcCode() throws Exception {
        // otpauth enrollment stores the profile under "otpauth-" plus the label. The expected
        // codes use the hex key given to OtpCodes, so the Base32 secret must be stored as that
        // key.
        assertEquals("downloadprofile otpauth-alice",
                run("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV", "OK"));
        // now is taken before generation, so codes for both now and now + 30 are accepted.
        long now = System.currentTimeMillis() / 1000;
        String code = TotpGenerator.generateTotp((TotpSpec) storage.getData("otpauth-alice", null));
        assertTrue(code.equals(OtpCodes.totp("48656C6C6F21DEADBEEF", now))
                || code.equals(OtpCodes.totp("48656C6C6F21DEADBEEF", now + 30)));

        // The counter parameter carries over: the first code is expected at counter 5.
        assertEquals("downloadprofile otpauth-bob",
                run("otpauth://hotp/bob?secret=JBFHX9CSUMMI2IFV&counter=5", "OK"));
        assertEquals(OtpCodes.hotp("48656C6C6F21DEADBEEF", 5, 6),
                unnamed.HotpGenerator.generateHotp((HotpSpec) storage.getData("otpauth-bob", null)));

        // An empty issuer parameter still enrolls the profile.
        assertEquals("downloadprofile otpauth-carol",
                run("otpauth://totp/carol?secret=JBFHX9CSUMMI2IFV&issuer=", "OK"));
    }
}
