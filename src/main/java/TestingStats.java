/*
 * Counts test-queue activity in an Oracle database for each assessment type, formats the counts as
 * an HTML summary and mails it. main calls getTestingStatistics twelve times: once per type, for
 * each of two time windows. Each call opens its own connection through getConnection, pastes a SQL
 * date expression into one of two query templates, binds the type key and sums the completed
 * counts that come back. The two windows differ only in the SQL text put in place of the inputDate
 * token: either the database's current date or a fixed start date. The sums fill two HTML tables
 * that are printed and then handed to sendMails, which sends them as one HTML message over SMTP; a
 * failed count ends main before any output, while a failed send is only printed.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class TestingStats {

	
	/**
	 * Raw SQL text, not a Java date: getTestingStatistics pastes it in place of every inputDate
	 * token, so Trunc(SYSDATE) limits the count to rows whose end date falls on or after the
	 * database server's current day.
	 */
	private static String sysdate = "SYSDATE";
	/**
	 * Also raw SQL text, an Oracle to_date call over a fixed start day; pasted in the same way, it
	 * gives the overall window. The second heading written in main repeats that day as plain text,
	 * so the two must be changed together.
	 */
	private static String testStartDate = "to_date('07/01/2015', 'mm/dd/yyyy')";
	/**
	 * The system property mail.server can point the SMTP host elsewhere.
	 */
	public static final String MAIL_SERVER = System.getProperty("mail.server", "smtp.mail.example");
    /**
     * Login name passed to the SMTP transport in sendMails, together with an empty password.
     */
    public static final String USERNAME = "dev@mail.example";
    /**
     * Used as the From address of the report message.
     */
    public static final String MAIL_SENDER = "team@mail.example";
    /**
     * Only recipient of the report; addRecipients parses the string as an address list, so several
     * comma-separated addresses would also be accepted.
     */
    public static final String MAIL_RECEIPENT = "recipient@mail.example";
	
    
    
	/**
	 * Per-type template with three ? placeholders, one in each UNION branch, all bound to the same
	 * type key. The branches count distinct queue keys as completed (access key above 1), in
	 * progress (access key 1, attempts above 0) or not started (access key 1, attempts null or 0),
	 * from the end-date token onward, leaving out state key 55. Each branch zero-fills the other
	 * counts and sets Totcnt to its own count, so the outer GROUP BY merges them per state,
	 * district and session; e.g. 4 completed and 2 in progress give Compcnt 4, Inpcnt 2, Totpcnt
	 * 6.
	 */
	private String SQL_QUERY = new StringBuffer("SELECT Statename,")
    		.append("		 Distrname,")
            .append("			 Sessionname,")
            .append("			 SUM(Comcnt) Compcnt,")
            .append("			 SUM(Incnt) Inpcnt,")
            .append("			 SUM(Notstrt) Notstrt,")
            .append("			 SUM(Totcnt) Totpcnt")
            .append("	FROM (SELECT REPLACE(State, ',', ' ') Statename,")
            .append("							 REPLACE(Distr, ',', ' ') Distrname,")
            .append("							 REPLACE(Sessionname, ',', ' ') Sessionname,")
            .append("							 SUM(Completecnt) Comcnt,")
            .append("							 SUM(0) Incnt,")
            .append("							 SUM(0) Notstrt,")
            .append("							 (SUM(Nvl(Completecnt, 0))) Totcnt")
            .append("					FROM (SELECT f_State_Key_2_Desc(f_Distr_2_State_Key(Clrus2di_Distr_Key)) State,")
            .append("											 Clrus2di_Distr_Key Distkey,")
            .append("											 REPLACE(f_Distkey_2_Distdesc(Clrus2di_Distr_Key),")
            .append("															 '-',")
            .append("															 '') Distr,")
            .append("											 Decode(Instrb(Atvgtstd_Code, 'Session 2', 1, 1),")
            .append("															0,")
            .append("															'Session 1',")
            .append("															'Session 2') Sessionname,")
            .append("											 Atvgtstd_Testm_Key Testkey,")
            .append("											 COUNT(DISTINCT Atgqueue_Key) Completecnt")
            .append("									FROM Atgqueue, Clrus2di, Atvgtstm, Atvgtstd, Clrst2di s")
            .append(" WHERE Clrus2di_Users_Key = Atgqueue_Student_Users_Key AND")
            .append("											 Atgqueue_Type = ? AND Atgqueue_Acces_Key > 1 AND")
            .append("											 Trunc(Atgqueue_End_Date) >= Trunc(inputDate) AND")
            .append("											 Atvgtstd_Testm_Key = Atgqueue_Testm_Key AND")
            .append("											 Atvgtstd_Gtstm_Key = Atvgtstm_Key AND")
            .append("											 Clrus2di_Distr_Key = s.Clrst2di_Distr_Key AND")
            .append("											 s.Clrst2di_State_Key <> 55")
            .append("								GROUP BY 1,")
            .append("												 Clrus2di_Distr_Key,")
            .append("												 Atvgtstd_Code,")
            .append("												 Atvgtstd_Testm_Key)")
            .append(" GROUP BY State, Distr, Sessionname")
            .append("				UNION")
            .append("				SELECT REPLACE(State, ',', ' ') Statename,")
            .append("							 REPLACE(Distr, ',', ' ') Distrname,")
            .append("							 REPLACE(Sessionname, ',', ' ') Sessionname,")
            .append("							 SUM(0) Comcnt,")
            .append("							 SUM(Nvl(Inprgcnt, 0)) Incnt,")
            .append("							 SUM(0) Notstrt,")
            .append("							 (SUM(Nvl(Inprgcnt, 0))) Totcnt")
            .append("					FROM (SELECT f_State_Key_2_Desc(f_Distr_2_State_Key(Clrus2di_Distr_Key)) State,")
            .append("												Clrus2di_Distr_Key Distkey,")
            .append("												REPLACE(f_Distkey_2_Distdesc(Clrus2di_Distr_Key),")
            .append("																'-',")
            .append("																'') Distr,")
            .append("												Decode(Instrb(Atvgtstd_Code, 'Session 2', 1, 1),")
            .append("															 0,")
            .append("															 'Session 1',")
            .append("															 'Session 2') Sessionname,")
            .append("												Atvgtstd_Testm_Key Testkey,")
            .append("												COUNT(DISTINCT Atgqueue_Key) Inprgcnt")
            .append("										FROM Atgqueue, Clrus2di, Atvgtstm, Atvgtstd, Clrst2di s")
            .append(" WHERE Clrus2di_Users_Key = Atgqueue_Student_Users_Key AND")
            .append("												 Atgqueue_Attempt_Count > 0 AND Atgqueue_Type = ? AND")
            .append("												 Atgqueue_Acces_Key = 1 AND")
            .append("												 Trunc(Atgqueue_End_Date) >= Trunc(inputDate) AND")
            .append("												 Atvgtstd_Testm_Key = Atgqueue_Testm_Key AND")
            .append("												 Atvgtstd_Gtstm_Key = Atvgtstm_Key AND")
            .append("												 Clrus2di_Distr_Key = s.Clrst2di_Distr_Key AND")
            .append("												 s.Clrst2di_State_Key <> 55")
            .append(" GROUP BY 1,")
            .append("													 Clrus2di_Distr_Key,")
            .append("													 Atvgtstd_Code,")
            .append("													 Atvgtstd_Testm_Key)")
            .append(" GROUP BY State, Distr, Sessionname")
            .append("				UNION")
            .append("				SELECT REPLACE(State, ',', ' ') Statename,")
            .append("							 REPLACE(Distr, ',', ' ') Distrname,")
            .append("							 REPLACE(Sessionname, ',', ' ') Sessionname,")
            .append("							 SUM(0) Comcnt,")
            .append("							 SUM(0) Incnt,")
            .append("							 SUM(Nvl(Notstrt, 0)) Notstrt,")
            .append("							 (SUM(Nvl(Notstrt, 0))) Totcnt")
            .append("					FROM (SELECT f_State_Key_2_Desc(f_Distr_2_State_Key(Clrus2di_Distr_Key)) State,")
            .append("													 Clrus2di_Distr_Key Distkey,")
            .append("													 REPLACE(f_Distkey_2_Distdesc(Clrus2di_Distr_Key),")
            .append("																	 '-',")
            .append("																	 '') Distr,")
            .append("													 Decode(Instrb(Atvgtstd_Code, 'Session 2', 1, 1),")
            .append("																0,")
            .append("																'Session 1',")
            .append("																'Session 2') Sessionname,")
            .append("													 Atvgtstd_Testm_Key Testkey,")
            .append("													 COUNT(DISTINCT Atgqueue_Key) Notstrt")
            .append("											FROM Atgqueue, Clrus2di, Atvgtstm, Atvgtstd, Clrst2di s")
            .append(" WHERE Clrus2di_Users_Key = Atgqueue_Student_Users_Key AND")
            .append("													 Nvl(Atgqueue_Attempt_Count, 0) = 0 AND")
            .append("													 Atgqueue_Type = ? AND Atgqueue_Acces_Key = 1 AND")
            .append("													 Trunc(Atgqueue_End_Date) >= Trunc(inputDate) AND")
            .append("													 Atvgtstd_Testm_Key = Atgqueue_Testm_Key AND")
            .append("													 Atvgtstd_Gtstm_Key = Atvgtstm_Key AND")
            .append("													 Clrus2di_Distr_Key = s.Clrst2di_Distr_Key AND")
            .append("													 s.Clrst2di_State_Key <> 55")
            .append(" GROUP BY 1,")
            .append("														 Clrus2di_Distr_Key,")
            .append("														 Atvgtstd_Code,")
            .append("														 Atvgtstd_Testm_Key)")
            .append(" GROUP BY State, Distr, Sessionname)")
            .append(" GROUP BY Statename, Distrname, Sessionname")
            .append(" ORDER BY Statename, Distrname, Sessionname").toString(); 
    
		    /**
		     * Template for custom assessments, read from Atgctque with the same completed,
		     * in-progress and not-started branches, end-date token and state-key filter, but with
		     * no type filter and no session split, so rows are grouped per state and district
		     * only. It has no ? placeholders, which is why getTestingStatistics binds nothing for
		     * type 5.
		     */
		    private String SQL_QUERY_CUSTOM = new StringBuffer("SELECT Statename,")
		            .append(" 		 Distrname,")
		            .append(" 		 SUM(Comcnt) Compcnt,")
		            .append(" 		 SUM(Incnt) Inpcnt,")
		            .append(" 		 SUM(Notstrt) Notstrt,")
		            .append(" 		 SUM(Totcnt) Totpcnt")
		            .append(" FROM (SELECT REPLACE(State, ',', ' ') Statename,")
		            .append(" 						 REPLACE(Distr, ',', ' ') Distrname,")
		            .append(" 						 SUM(Completecnt) Comcnt,")
		            .append(" 						 SUM(0) Incnt,")
		            .append(" 						 SUM(0) Notstrt,")
		            .append(" 						 (SUM(Nvl(Completecnt, 0))) Totcnt")
		            .append(" 				FROM (SELECT f_State_Key_2_Desc(f_Distr_2_State_Key(Clrus2di_Distr_Key)) State,")
		            .append(" 										 Clrus2di_Distr_Key Distkey,")
		            .append(" 										 REPLACE(f_Distkey_2_Distdesc(Clrus2di_Distr_Key),")
		            .append(" 														 '-',")
		            .append(" 														 '') Distr,")
		            .append(" 										 Atgctque_Ctstm_Key Testkey,")
		            .append(" 										 COUNT(DISTINCT Atgctque_Key) Completecnt")
		            .append(" 								FROM Atgctque, Clrus2di, Clrst2di s")
		            .append(" WHERE Clrus2di_Users_Key = Atgctque_Student_Users_Key AND")
		            .append(" 										 Atgctque_Acces_Key > 1 AND")
		            .append(" 										 Trunc(Atgctque_End_Date) >= Trunc(inputDate) AND")
		            .append(" 										 Clrus2di_Distr_Key = s.Clrst2di_Distr_Key AND")
		            .append(" 										 s.Clrst2di_State_Key <> 55")
		            .append(" 							GROUP BY 1, Clrus2di_Distr_Key, Atgctque_Ctstm_Key)")
		            .append(" 		 GROUP BY State, Distr")
		            .append(" 		UNION")
		            .append(" 		SELECT REPLACE(State, ',', ' ') Statename,")
		            .append(" 						 REPLACE(Distr, ',', ' ') Distrname,")
		            .append(" 				 SUM(0) Comcnt,")
		            .append(" 				 SUM(Nvl(Inprgcnt, 0)) Incnt,")
		            .append(" 				 SUM(0) Notstrt,")
		            .append(" 				 (SUM(Nvl(Inprgcnt, 0))) Totcnt")
		            .append(" 				FROM (SELECT f_State_Key_2_Desc(f_Distr_2_State_Key(Clrus2di_Distr_Key)) State,")
		            .append(" 										 Clrus2di_Distr_Key Distkey,")
		            .append(" 										 REPLACE(f_Distkey_2_Distdesc(Clrus2di_Distr_Key),")
		            .append(" 														 '-',")
		            .append(" 														 '') Distr,")
		            .append(" 										 Atgctque_Ctstm_Key Testkey,")
		            .append(" 										 COUNT(DISTINCT Atgctque_Key) Inprgcnt")
		            .append(" 								FROM Atgctque, Clrus2di, Clrst2di s")
		            .append(" WHERE Clrus2di_Users_Key = Atgctque_Student_Users_Key AND")
		            .append(" 										 Atgctque_Acces_Key = 1 AND Atgctque_Attempt_Count > 0 AND")
		            .append(" 										 Trunc(Atgctque_End_Date) >= Trunc(inputDate) AND")
		            .append(" 										 Clrus2di_Distr_Key = s.Clrst2di_Distr_Key AND")
		            .append(" 										 s.Clrst2di_State_Key <> 55")
		            .append(" 							GROUP BY 1, Clrus2di_Distr_Key, Atgctque_Ctstm_Key)")
		            .append(" 		 GROUP BY State, Distr")
		            .append(" 		UNION")
		            .append(" 		SELECT REPLACE(State, ',', ' ') Statename,")
		            .append(" 						 REPLACE(Distr, ',', ' ') Distrname,")
		            .append(" 				 SUM(0) Comcnt,")
		            .append("				 SUM(0) Incnt,")
		            .append("				 SUM(Nvl(Notstrt, 0)) Notstrt,")
		            .append("				 (SUM(Nvl(Notstrt, 0))) Totcnt")
		            .append(" 				FROM (SELECT f_State_Key_2_Desc(f_Distr_2_State_Key(Clrus2di_Distr_Key)) State,")
		            .append(" 										 Clrus2di_Distr_Key Distkey,")
		            .append(" 										 REPLACE(f_Distkey_2_Distdesc(Clrus2di_Distr_Key),")
		            .append(" 														 '-',")
		            .append(" 														 '') Distr,")
		            .append(" 										 Atgctque_Ctstm_Key Testkey,")
		            .append(" 										 COUNT(DISTINCT Atgctque_Key) Notstrt")
		            .append(" 								FROM Atgctque, Clrus2di, Clrst2di s")
		            .append(" WHERE Clrus2di_Users_Key = Atgctque_Student_Users_Key AND")
		            .append(" 										 Atgctque_Acces_Key = 1 AND")
		            .append(" 										 (Atgctque_Attempt_Count = 0 OR")
		            .append(" 										 Atgctque_Attempt_Count IS NULL) AND")
		            .append(" 										 Trunc(Atgctque_End_Date) >= Trunc(inputDate) AND")
		            .append(" 										 Clrus2di_Distr_Key = s.Clrst2di_Distr_Key AND")
		            .append(" 										 s.Clrst2di_State_Key <> 55")
		            .append(" 							GROUP BY 1, Clrus2di_Distr_Key, Atgctque_Ctstm_Key)")
		            .append(" 		 GROUP BY State, Distr)")
		            .append(" GROUP BY Statename, Distrname")
		            .append(" ORDER BY Statename, Distrname").toString(); 
	
	/**
	 * Runs the whole report in one pass; an IllegalStateException from any count ends the program
	 * before anything is printed or mailed.
	 */
	public static void main(String[] args) throws IOException {
		String htmlStr = "";
		int todaysCount = 0;
		int overAllCount = 0 ;
		// The heading date comes from the JVM clock, while the counts use the database's SYSDATE,
		// so the two can name different days when the machines' clocks or zones differ.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		TestingStats statObj = new TestingStats();
		
		// Slots must stay in the same order as the row labels written below: slot 0 is type 3
		// (Diagnostic), 1 is type 2, 2 is type 14, 3 is type 15, 4 is type 8 and 5 is type 5
		// (Custom Assessment).
		int[] todaysStatus = new int[6];
		todaysStatus[0] = statObj.getTestingStatistics(3, sysdate);
		todaysStatus[1] = statObj.getTestingStatistics(2, sysdate);
		todaysStatus[2] = statObj.getTestingStatistics(14, sysdate);
		todaysStatus[3] = statObj.getTestingStatistics(15, sysdate);
		todaysStatus[4] = statObj.getTestingStatistics(8, sysdate);
		// Type 5 makes getTestingStatistics switch to the custom-assessment query.
		todaysStatus[5] = statObj.getTestingStatistics(5, sysdate);
		
		int[] overAllStatus = new int[6];
		// Same six types in the same slot order, counted from the fixed start date instead of the
		// current day.
		overAllStatus[0] = statObj.getTestingStatistics(3, testStartDate);
		overAllStatus[1] = statObj.getTestingStatistics(2, testStartDate);
		overAllStatus[2] = statObj.getTestingStatistics(14, testStartDate);
		overAllStatus[3] = statObj.getTestingStatistics(15, testStartDate);
		overAllStatus[4] = statObj.getTestingStatistics(8, testStartDate);
		overAllStatus[5] = statObj.getTestingStatistics(5, testStartDate);
		
		// Totals are summed in Java from the six slots rather than queried, so each total matches
		// the rows shown above it.
		for (int todays : todaysStatus) 
			todaysCount += todays;
		
		for (int overAll : overAllStatus) 
			overAllCount += overAll;
		
		// Builds plain HTML by string concatenation; the only inserted values are ints and the
		// formatted date, so no escaping is involved.
		htmlStr = htmlStr + "<header><b><u><span>Summary - " + dateFormat.format(new Date()) + "</span></b></u></header>";
		htmlStr = htmlStr + "<br/><br/>";
		htmlStr = htmlStr + "<table cellspacing=0 cellpadding=5 border=1>";
		htmlStr = htmlStr + "<tr><td width=170>Diagnostic</td><td width=80>" + todaysStatus[0] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Predictive</td><td width=80>" + todaysStatus[1] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Readiness</td><td width=80>" + todaysStatus[2] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Readiness Adaptive</td><td width=80>" + todaysStatus[3] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>SEG Assessment</td><td width=80>" + todaysStatus[4] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Custom Assessment</td><td width=80>" + todaysStatus[5] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170><b><span style=color:>Total</span></b></td><td width=80><b><span style=color:>" + todaysCount + "</span></b></td></tr>";
		htmlStr = htmlStr + "</table>";
		
		htmlStr = htmlStr + "<br/><br/>";
		// This heading text is written by hand and is not derived from testStartDate.
		htmlStr = htmlStr + "<header><b><u><span>Summary - Starting 2015-07-01 </span></b></u></header>";
		htmlStr = htmlStr + "<br/><br/>";
		htmlStr = htmlStr + "<table cellspacing=0 cellpadding=5 border=1>";
		htmlStr = htmlStr + "<tr><td width=170>Diagnostic</td><td width=80>" + overAllStatus[0] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Predictive</td><td width=80>" + overAllStatus[1] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Readiness</td><td width=80>" + overAllStatus[2] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Readiness Adaptive</td><td width=80>" + overAllStatus[3] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>SEG Assessment</td><td width=80>" + overAllStatus[4] + "</td></tr>";
		htmlStr = htmlStr + "<tr><td width=170>Custom Assessment</td><td width=80>" + overAllStatus[5] + "</td></tr>";
		// The overall total also appears in millions with two decimals: a count of 1234567 gives
		// 1234567 (1.23M). String.format uses the default locale, so the decimal separator follows
		// it.
		htmlStr = htmlStr + "<tr><td width=170><b><span style=color:>Total</span></b></td><td width=80><b><span style=color:>" + overAllCount + " (" + String.format("%.2fM", (overAllCount/1000000.0)) + ") " + "</span></b></td></tr>";
		htmlStr = htmlStr + "</table>";
		
		// Printed to standard output before the send, so the report still appears there even if
		// mailing fails.
		System.out.println(htmlStr);
		// sendMails catches its own messaging errors, so main returns normally whether or not the
		// mail went out.
		sendMails(htmlStr);
	}

	/**
	 * Sends the given HTML as the body of one message. Address and messaging failures are caught,
	 * and only their message text is printed, so the caller gets no signal that sending failed.
	 */
	public static void sendMails(String mailStr) throws IOException {
        try {
            String headerMsg = "CAT/Readiness activity status on ";
            
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Subject is the header text, then " - ", then the JVM's current day in yyyy-MM-dd
            // form.
            String subject = headerMsg + " - " + dateFormat.format(new Date());
            
            // System.getProperties returns the live JVM property set, so the two puts below change
            // system properties for the rest of the run.
            Properties properties = System.getProperties();
            // This host is only a default for the session; connect below names MAIL_SERVER
            // explicitly, and that host is the one actually contacted.
            properties.put("mail.smtp.host", "smtp.mail.example");
            properties.put("mail.smtps.auth", "true");

            Session session = Session.getInstance(properties);

            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(MAIL_SENDER));

            msg.addRecipients(Message.RecipientType.TO, MAIL_RECEIPENT);
            msg.setSubject( subject );

            // The html subtype gives the body a text/html content type with a UTF-8 charset, so
            // mail clients render the tables rather than showing tags.
            msg.setText(mailStr, "utf-8", "html");
            Transport tr;
            tr = session.getTransport("smtp");
            // Connects to MAIL_SERVER on the default SMTP port with USERNAME and an empty
            // password; failure here raises MessagingException, caught below.
            tr.connect(MAIL_SERVER, USERNAME, "");
            // Sends to the message's own recipient list, which holds just the TO address set
            // above.
            tr.sendMessage(msg, msg.getAllRecipients());
            tr.close();
        } catch (AddressException ex) {
            System.out.println(ex.getMessage());
        } catch (MessagingException ex) {
            System.out.println(ex.getMessage());
        }
    }
	
	
	/**
	 * Returns the sum of Compcnt over all result rows, which is the completed count for this type
	 * from inputDate onward. Any failure, including a null connection, is thrown on as an
	 * IllegalStateException, so no partial or zero count is reported in its place.
	 */
	private int getTestingStatistics(int astypKey, String inputDate) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		int totalCount = 0;
		try {
			conn = getConnection();
			// replaceAll treats its first argument as a regex and its second as a replacement
			// string in which dollar signs and backslashes are special. Neither date string
			// contains either, so the SQL text lands literally in every Trunc(inputDate). Because
			// it is pasted rather than bound, inputDate must be a valid SQL expression.
			String SQL_QUERY_MOD = SQL_QUERY.replaceAll("inputDate", inputDate); 
			
			// Custom assessments (type 5) use their own query, which has no type parameters
			if(astypKey == 5)
				SQL_QUERY_MOD = SQL_QUERY_CUSTOM.replaceAll("inputDate", inputDate); 
			
			stmt = conn.prepareStatement(SQL_QUERY_MOD);
			// Binds the type key into the three placeholders in order: completed, in-progress and
			// not-started branches.
			if(astypKey != 5) {
				stmt.setInt(1, astypKey);
				stmt.setInt(2, astypKey);
				stmt.setInt(3, astypKey);
			}
			result = stmt.executeQuery();
			// Sums Compcnt across every state, district and session row to get one completed total
			// for the window; for example, rows of 4, 0 and 7 return 11.
			while (result.next()) {
				totalCount += result.getInt("Compcnt");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Counting type " + astypKey + " failed", e);
		} finally {
			// Closes in reverse order of opening. A close failure is only printed; because it is
			// caught inside finally, it neither replaces a pending IllegalStateException nor stops
			// a successful return.
			try {
				if (result != null)
					result.close();
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Logs each type's count to standard output; these lines come before the HTML that main
		// prints.
		System.out.println("ASTYP - " + astypKey + ": Count - " + totalCount);
		return totalCount;
	}
	
	  /**
	   * Returns null when loading the driver or connecting fails. The caller then fails on
	   * prepareStatement and stops the run.
	   */
	  protected Connection getConnection() {
	        Connection connection = null;
	        try {
	            // dynamically loads a driver class, for Oracle database
	            Class.forName("oracle.jdbc.driver.OracleDriver");
	            
	            // The db.url system property overrides the default thin-driver URL; the
	            // credentials below are fixed in code.
	            String dbURL = System.getProperty("db.url", "jdbc:oracle:thin:@db.example:1526:MHD101");
	            String dbUserName = "DB_USERNAME"; 
	            String dbPassword = "DB_PASSWORD"; 
	            
	            //create a connection to the database
	            connection = DriverManager.getConnection(dbURL,  dbUserName,  dbPassword);
	            // Auto-commit is off, but only SELECT statements run on this connection, so
	            // nothing is left to commit when getTestingStatistics closes it.
	            connection.setAutoCommit(false);
	        } catch (Exception e) {
	            // Driver-loading and connect failures are printed here and swallowed, which leaves
	            // connection null.
	            e.printStackTrace();

	        }
	        return connection;

	    }
	
}
