-- Stand-in for the Oracle database MHD101, run by H2 in MODE=Oracle: the tables that TestingStats
-- reads, the database functions that its queries call, and a few sample rows.
-- Open it with -Ddb.url="jdbc:h2:mem:mhd101;MODE=Oracle;INIT=RUNSCRIPT FROM 'stubs/oracle.sql'".

CREATE TABLE Clrstate (Clrstate_Key INT PRIMARY KEY, Clrstate_Desc VARCHAR(60));
CREATE TABLE Clrdistr (Clrdistr_Key INT PRIMARY KEY, Clrdistr_Desc VARCHAR(60));
CREATE TABLE Clrst2di (Clrst2di_Distr_Key INT PRIMARY KEY, Clrst2di_State_Key INT);
CREATE TABLE Clrus2di (Clrus2di_Users_Key INT PRIMARY KEY, Clrus2di_Distr_Key INT);
CREATE TABLE Atvgtstm (Atvgtstm_Key INT PRIMARY KEY);
CREATE TABLE Atvgtstd (Atvgtstd_Testm_Key INT, Atvgtstd_Gtstm_Key INT, Atvgtstd_Code VARCHAR(60));
CREATE TABLE Atgqueue (Atgqueue_Key INT PRIMARY KEY, Atgqueue_Student_Users_Key INT, Atgqueue_Type INT,
	Atgqueue_Testm_Key INT, Atgqueue_Acces_Key INT, Atgqueue_Attempt_Count INT, Atgqueue_End_Date DATE);
CREATE TABLE Atgctque (Atgctque_Key INT PRIMARY KEY, Atgctque_Student_Users_Key INT, Atgctque_Ctstm_Key INT,
	Atgctque_Acces_Key INT, Atgctque_Attempt_Count INT, Atgctque_End_Date DATE);

CREATE ALIAS f_Distr_2_State_Key AS 'import java.sql.*; @CODE
Integer f(Connection conn, Integer distrKey) throws SQLException {
	PreparedStatement stmt = conn.prepareStatement("SELECT Clrst2di_State_Key FROM Clrst2di WHERE Clrst2di_Distr_Key = ?");
	stmt.setObject(1, distrKey);
	ResultSet result = stmt.executeQuery();
	return result.next() ? result.getInt(1) : null;
}';
CREATE ALIAS f_State_Key_2_Desc AS 'import java.sql.*; @CODE
String f(Connection conn, Integer stateKey) throws SQLException {
	PreparedStatement stmt = conn.prepareStatement("SELECT Clrstate_Desc FROM Clrstate WHERE Clrstate_Key = ?");
	stmt.setObject(1, stateKey);
	ResultSet result = stmt.executeQuery();
	return result.next() ? result.getString(1) : null;
}';
CREATE ALIAS f_Distkey_2_Distdesc AS 'import java.sql.*; @CODE
String f(Connection conn, Integer distrKey) throws SQLException {
	PreparedStatement stmt = conn.prepareStatement("SELECT Clrdistr_Desc FROM Clrdistr WHERE Clrdistr_Key = ?");
	stmt.setObject(1, distrKey);
	ResultSet result = stmt.executeQuery();
	return result.next() ? result.getString(1) : null;
}';
-- Byte position of the occurrence-th match of search in text, from character position on; 0 if none.
CREATE ALIAS Instrb AS 'Integer f(String text, String search, int position, int occurrence) {
	if (text == null || search == null)
		return null;
	int at = position - 2;
	for (int n = 0; n < occurrence; n++)
		if ((at = text.indexOf(search, at + 1)) < 0)
			return 0;
	return text.substring(0, at).getBytes(java.nio.charset.StandardCharsets.UTF_8).length + 1;
}';

-- State 55 is left out of every count.
INSERT INTO Clrstate VALUES (1, 'North'), (55, 'Fifty-Five');
INSERT INTO Clrdistr VALUES (10, 'Lake-Side'), (11, 'Hill'), (20, 'Other');
INSERT INTO Clrst2di VALUES (10, 1), (11, 1), (20, 55);
INSERT INTO Clrus2di VALUES (100, 10), (101, 11), (200, 20);
INSERT INTO Atvgtstm VALUES (1), (2);
INSERT INTO Atvgtstd VALUES (7, 1, 'Reading Session 1'), (8, 2, 'Reading Session 2');

-- Completed today: Diagnostic (3) 1, Predictive (2) 2, Readiness (14) 3, Readiness Adaptive (15) 4,
-- SEG Assessment (8) 5; one more of each ended since 2015-07-01 but before today.
INSERT INTO Atgqueue VALUES (1, 100, 3, 7, 2, 1, SYSDATE),
	(2, 100, 2, 7, 2, 1, SYSDATE), (3, 101, 2, 8, 2, 1, SYSDATE),
	(4, 100, 14, 7, 2, 1, SYSDATE), (5, 101, 14, 8, 2, 1, SYSDATE), (6, 101, 14, 7, 3, 1, SYSDATE),
	(7, 100, 15, 7, 2, 1, SYSDATE), (8, 100, 15, 8, 2, 1, SYSDATE), (9, 101, 15, 7, 2, 1, SYSDATE),
	(10, 101, 15, 8, 2, 1, SYSDATE),
	(11, 100, 8, 7, 2, 1, SYSDATE), (12, 100, 8, 8, 2, 1, SYSDATE), (13, 101, 8, 7, 2, 1, SYSDATE),
	(14, 101, 8, 8, 2, 1, SYSDATE), (15, 100, 8, 7, 2, 2, SYSDATE),
	(16, 100, 3, 7, 2, 1, SYSDATE - 10), (17, 101, 2, 8, 2, 1, SYSDATE - 10),
	(18, 100, 14, 7, 2, 1, SYSDATE - 10), (19, 101, 15, 8, 2, 1, SYSDATE - 10),
	(20, 100, 8, 7, 2, 1, SYSDATE - 10);
-- Not completed: state 55, in progress, not started (0 and no attempts), ended before 2015-07-01.
INSERT INTO Atgqueue VALUES (21, 200, 3, 7, 2, 1, SYSDATE), (22, 100, 3, 7, 1, 1, SYSDATE),
	(23, 100, 3, 7, 1, 0, SYSDATE), (24, 100, 3, 8, 1, NULL, SYSDATE), (25, 100, 3, 7, 2, 1, DATE '2015-06-30');

-- Custom Assessment: 6 completed today, 1 before today; then the same rows that must not count.
INSERT INTO Atgctque VALUES (1, 100, 1, 2, 1, SYSDATE), (2, 100, 1, 2, 1, SYSDATE), (3, 100, 2, 2, 1, SYSDATE),
	(4, 101, 1, 2, 1, SYSDATE), (5, 101, 1, 2, 1, SYSDATE), (6, 101, 2, 2, 1, SYSDATE),
	(7, 100, 1, 2, 1, SYSDATE - 10),
	(8, 200, 1, 2, 1, SYSDATE), (9, 100, 1, 1, 1, SYSDATE), (10, 100, 1, 1, 0, SYSDATE),
	(11, 100, 1, 1, NULL, SYSDATE), (12, 100, 1, 2, 1, DATE '2015-06-30');
