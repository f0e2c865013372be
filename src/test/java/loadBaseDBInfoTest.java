/*
 * Builds a known set of tables in the database named by jdbc.properties, runs loadBaseDBInfo.main,
 * then waits for the JSON file at a fixed path and checks it. Three sections are checked: column
 * names per table, CREATE statements per table, and partition settings taken from the rows of
 * partitioncleancfg. netflowanalyze_day is created but must be absent from both the column and the
 * CREATE maps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class loadBaseDBInfoTest {

    private static final File JSON = new File("/slview/localdbdatajson/BaseDBINFO.json");

    @Test
    public void mainWritesTheDatabaseDescription() throws Exception {
        Properties props = new Properties();
        // The connection settings are read from the classpath resource /jdbc.properties.
        props.load(loadBaseDBInfo.class.getResourceAsStream("/jdbc.properties"));
        Map<String, String> createSql = new HashMap<String, String>();
        try (Connection conn = DriverManager.getConnection(props.getProperty("jdbc_url"),
                props.getProperty("jdbc_username"), props.getProperty("jdbc_password"));
             Statement st = conn.createStatement()) {
            // Dropping first lets the test rerun against the same database without CREATE failing
            // on existing tables.
            for (String tb : new String[] {"t_alpha", "t_beta", "netflowanalyze_day", "partitioncleancfg"}) {
                st.execute("DROP TABLE IF EXISTS " + tb);
            }
            st.execute("CREATE TABLE t_alpha (id INT PRIMARY KEY, name VARCHAR(20), created DATE)");
            st.execute("CREATE TABLE t_beta (code VARCHAR(10), amount DECIMAL(10,2))");
            st.execute("CREATE TABLE netflowanalyze_day (x INT)");
            st.execute("CREATE TABLE partitioncleancfg (tbname VARCHAR(20), partcol VARCHAR(20), keepdays INT, unit VARCHAR(10))");
            // Each row should appear in partitioninfo as tbname mapped to [partcol, keepdays,
            // unit], e.g. flow_b to ts, 30, day.
            st.execute("INSERT INTO partitioncleancfg VALUES ('flow_a', 'ts', 7, 'day'), ('flow_b', 'ts', 30, 'day')");
            for (String tb : new String[] {"t_alpha", "t_beta", "partitioncleancfg"}) {
                // Column 2 of SHOW CREATE TABLE holds the statement text, so the JSON is compared
                // against exactly what the server reports.
                try (ResultSet rs = st.executeQuery("SHOW CREATE TABLE " + tb)) {
                    rs.next();
                    createSql.put(tb, rs.getString(2));
                }
            }
        }
        // Removing any old file ensures only output from this run can satisfy the reads below.
        JSON.delete();

        loadBaseDBInfo.main(new String[0]);

        Map<?, ?> info = null;
        // Polls up to 300 times at 100 ms, about 30 seconds; a missing or half-written file fails
        // to parse and is retried, and if none parses, info stays null and the next line throws.
        for (int i = 0; i < 300 && info == null; i++) {
            Thread.sleep(100);
            try {
                info = new ObjectMapper().readValue(JSON, Map.class);
            } catch (Exception notYetWritten) {
            }
        }
        Map<?, ?> columns = (Map<?, ?>) info.get("localdbdata");
        assertEquals(Arrays.asList("id", "name", "created"), columns.get("t_alpha"));
        assertEquals(Arrays.asList("code", "amount"), columns.get("t_beta"));
        assertEquals(Arrays.asList("tbname", "partcol", "keepdays", "unit"), columns.get("partitioncleancfg"));
        assertFalse(columns.containsKey("netflowanalyze_day"));

        Map<?, ?> creates = (Map<?, ?>) info.get("localdbcreattbsql");
        for (String tb : createSql.keySet()) {
            assertEquals(createSql.get(tb), creates.get(tb));
        }
        assertFalse(creates.containsKey("netflowanalyze_day"));

        Map<String, Object> partitions = new HashMap<String, Object>();
        partitions.put("flow_a", Arrays.asList("ts", "7", "day"));
        partitions.put("flow_b", Arrays.asList("ts", "30", "day"));
        // keepdays is expected as the string "7", not a number.
        assertEquals(partitions, info.get("partitioninfo"));
    }
}
