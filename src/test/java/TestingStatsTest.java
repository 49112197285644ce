/*
 * Runs TestingStats.main end to end against an in-memory H2 database seeded from stubs/oracle.sql
 * and a GreenMail SMTP server started once for the whole class. Each test sets the db.url system
 * property before calling main. The helper captures standard output to pick out the printed HTML
 * summary. Mailboxes are purged before every test, so each test counts only its own messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs TestingStats.main on its stand-ins: H2 in Oracle mode with the sample rows of
 * stubs/oracle.sql, and GreenMail on this machine.
 */
public class TestingStatsTest {

	/**
	 * MODE=Oracle lets Oracle-style SQL run on H2, and INIT loads the script's rows when a
	 * connection opens.
	 */
	private static final String STAND_IN_DB = "jdbc:h2:mem:mhd101;MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/oracle.sql'";
	/**
	 * The order here matches the counts given to assertCounts, one position per label.
	 */
	private static final String[] LABELS = { "Diagnostic", "Predictive", "Readiness", "Readiness Adaptive",
			"SEG Assessment", "Custom Assessment" };
	private static GreenMail greenMail;

	@BeforeClass
	public static void startMailServer() {
		// Authentication is off, so the program can send without credentials.
		greenMail = new GreenMail(ServerSetupTest.SMTP)
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		// Hands the server's address and port to the program through system properties.
		System.setProperty("mail.server", ServerSetupTest.SMTP.getBindAddress());
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	@AfterClass
	public static void stopMailServer() {
		greenMail.stop();
	}

	@Before
	public void purgeMail() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}

	@Test
	public void reportCountsOnlyCompletedTestsOfEachType() throws Exception {
		// Splitting at the second period's heading leaves the first table in tables[0] and the
		// later one in tables[1]. The first table's counts 1 to 6 sum to 21, and the second's 2 to
		// 7 sum to 27.
		String[] tables = runSummary(STAND_IN_DB).split("Starting 2015-07-01");
		assertCounts(tables[0], "21", 1, 2, 3, 4, 5, 6);
		assertCounts(tables[1], "27 (0.00M) ", 2, 3, 4, 5, 6, 7);
	}

	@Test
	public void mailsTheSummaryAsHtml() throws Exception {
		String summary = runSummary(STAND_IN_DB);
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		MimeMessage mail = received[0];
		assertEquals("recipient@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("team@mail.example", mail.getFrom()[0].toString());
		assertEquals("CAT/Readiness activity status on  - " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				mail.getSubject());
		assertTrue(mail.getContentType().startsWith("text/html"));
		// The mailed body must equal the exact summary line that was printed.
		assertEquals(summary, mail.getContent());
	}

	@Test
	public void unreachableDatabaseStopsTheRunAndMailsNoCounts() throws Exception {
		// IFEXISTS=TRUE stops H2 from creating the file, so the connection fails before any mail
		// is built.
		System.setProperty("db.url", "jdbc:h2:./target/missing;IFEXISTS=TRUE");
		assertThrows(IllegalStateException.class, () -> TestingStats.main(new String[0]));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	/** Runs the program on that database and returns the summary that it printed. */
	private static String runSummary(String dbUrl) throws Exception {
		System.setProperty("db.url", dbUrl);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TestingStats.main(new String[0]);
		} finally {
			// The console is restored even if main throws, and the captured output is then echoed.
			System.setOut(console);
			console.print(printed);
		}
		// \R matches any line break, and the first line starting with <header> is taken as the
		// summary.
		for (String line : printed.toString("UTF-8").split("\\R"))
			if (line.startsWith("<header>"))
				return line;
		throw new AssertionError("no summary printed: " + printed);
	}

	/**
	 * counts needs at least as many entries as LABELS, or the loop runs past its end.
	 */
	private static void assertCounts(String table, String total, int... counts) {
		for (int i = 0; i < LABELS.length; i++)
			assertTrue(LABELS[i] + " in " + table,
					table.contains("<td width=170>" + LABELS[i] + "</td><td width=80>" + counts[i] + "</td>"));
		assertTrue("Total in " + table, table.contains("<span style=color:>" + total + "</span>"));
	}
}
