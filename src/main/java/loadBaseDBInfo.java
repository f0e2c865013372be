/*
 * Once a day, a background thread reads JDBC settings from jdbc.properties on the classpath and
 * connects to a database. For the configured schema it collects each table's column names (leaving
 * out tables whose names contain netflowanalyze_), each table's SHOW CREATE TABLE text, and the
 * rows of partitioncleancfg when that table is among those found. The three results go into one
 * map under the keys localdbdata, localdbcreattbsql and partitioninfo, and Jackson writes that map
 * as JSON to a fixed file. Each cycle opens and closes its own connection, statement and result
 * set. Any failure is printed, and the loop goes on to its sleep.
 */
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.map.MultiValueMap;

//localdbcreattbsql为map(tbname,createsql)
public class loadBaseDBInfo {

    public static void main(String[] args) {
        // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
        long timeInterval = 86400000L;

        Runnable runnable = new Runnable() {
            // The loop has no exit, so the thread runs until the process is stopped.
            public void run() {
                //设置一天更新一次
                while (true) {
                    //获得配置文件中的参数
                    Properties props = new Properties();
                    // 使用InPutStream流读取properties文件
                    try (InputStream in = loadBaseDBInfo.class.getResourceAsStream("/jdbc.properties")) {
                        // A new Properties is loaded each cycle. A read error is only printed, and
                        // the cycle then goes on with whatever was loaded.
                        props.load(in);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // These are declared outside the try so that finally can close them. Each
                    // stays null if an earlier step fails.
                    Connection conn = null;
                    Statement st = null;
                    ResultSet rs = null;
                    //jdbc的基本变量url，username，password，定义在配置的文件中
                    try {
                        //加载驱动
                        Class.forName(props.getProperty("jdbc_driverClassName"));
                        //配置url，username，password，连接数据库
                        String url = props.getProperty("jdbc_url");
                        String user = props.getProperty("jdbc_username");
                        String password = props.getProperty("jdbc_password");

                        conn = DriverManager.getConnection(url, user, password);
                        System.out.println("start...");
                        //statement执行sql语句
                        System.out.println("Database connection successful!!!");
                        st = conn.createStatement();

                        // The schema name from db_name is placed between quotes. The query returns
                        // one row per column.
                        String sql = "SELECT table_name,column_name FROM information_schema.columns WHERE table_name not REGEXP 'netflowanalyze_' and table_schema='" + props.getProperty("db_name") + "'";

                        System.out.println(sql);

                        //statement.executeQuery(String sql)方法用于产生单个结果集的语句
                        // 遍历结果集获取本地表信息
                        //存放tbnameColumnName
                        rs = st.executeQuery(sql);
                        // MultiValueMap keeps a collection of values per key. For example, the
                        // rows (a,id) and (a,name) give a → [id, name].
                        MultiValueMap tbnameColumnName = new MultiValueMap();
                        //存放tbnameAndCreatSql
                        Map<String, String> tbnameAndCreatSql = new HashMap<String, String>();
                        //获得表名
                        ArrayList<String> tbnameSet = new ArrayList<String>();
                        // The query returns one row per column; each table name goes into
                        // tbnameSet once, in the order first seen.
                        while (rs.next()) {
                            if (!tbnameSet.contains(rs.getString(1))) {
                                tbnameSet.add(rs.getString(1));
                            }
                            tbnameColumnName.put(rs.getString(1), rs.getString(2));
                        }

                        //查询数据库本地表的创建语句
                        //使用循环遍历获取tbnameSet表名的键值对（表名->创建表的sql语句）
                        for (String tbn : tbnameSet) {
                            String sql1 = "SHOW CREATE TABLE " + tbn;
                            // Running a new query on the same Statement closes the previous result
                            // set, so reusing rs here is in step with that.
                            rs = st.executeQuery(sql1);
                            // 遍历结果集获取行为的单个属性
                            while (rs.next()) {

                                // SHOW CREATE TABLE returns the table name and then its create
                                // statement.
                                tbnameAndCreatSql.put(rs.getString(1), rs.getString(2));
                            }

                        }
                        //读取分区清理配置表partitioncleancfg的数据
                        MultiValueMap partitioninfo = new MultiValueMap();
                        // The loop only checks whether partitioncleancfg was among the collected
                        // tables. If it was filtered out or is absent, partitioninfo stays empty.
                        for (String tbn : tbnameSet) {
                            String sql1;
                            if (tbn.equals("partitioncleancfg")) {

                                sql1 = "SELECT * FROM " + tbn;
                                rs = st.executeQuery(sql1);
                                // 遍历结果集获取行为的单个属性
                                while (rs.next()) {
                                    // The first column is the key, and columns 2 to 4 are added
                                    // under it in order. Each row adds three values, so two rows
                                    // with the same key give six.
                                    partitioninfo.put(rs.getString(1), rs.getString(2));
                                    partitioninfo.put(rs.getString(1), rs.getString(3));
                                    partitioninfo.put(rs.getString(1), rs.getString(4));
                                }
                            }
                        }
                        ObjectMapper objectMapper = new ObjectMapper();
                        //存放localdbdata、localdbcreattbsql、partitioninfo
                        HashMap baseDBinfo = new HashMap();
                        baseDBinfo.put("localdbdata", tbnameColumnName);
                        baseDBinfo.put("localdbcreattbsql", tbnameAndCreatSql);
                        baseDBinfo.put("partitioninfo", partitioninfo);

                        System.out.println("File writen to => /slview/localdbdatajson/BaseDBINFO.json");
                        // The target directory must already exist. If it doesn't, the write fails
                        // and the catch below prints the error.
                        objectMapper.writeValue(new File("/slview/localdbdatajson/BaseDBINFO.json"), baseDBinfo);

                        System.out.println("===============================The json file is generated！！！=============================");
                        System.out.println("finished!!!");
                    } catch (Exception e) {
                        // Driver, connection, SQL and file errors all end up here. The loop then
                        // runs the cleanup and the sleep as usual.
                        e.printStackTrace();
                    } finally {
                        // 如果数据库连接不为空，则释放其占有的资源
                        if (rs != null) {
                            // Each close has its own try, so a failure closing one resource does
                            // not stop the others from being closed.
                            try {
                                rs.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                rs = null;
                            }
                        }
                        if (st != null) {
                            try {

                                st.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                st = null;
                            }
                        }
                        if (conn != null) {
                            try {
                                // Errors from closing the connection are dropped without being
                                // printed.
                                conn.close();
                            } catch (SQLException e) {
                            } finally {
                                conn = null;
                            }
                        }
                    }
                    // 等待一天后再次更新basedb信息
                    try {
                        // timeInterval is 24 hours, counted after the work finishes, so each cycle
                        // lasts 24 hours plus the run time.
                        Thread.sleep(timeInterval);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed. The loop then starts the next cycle at
                        // once instead of stopping.
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        // main returns right after this call. The started thread is not a daemon, so it keeps the
        // JVM running.
        thread.start();
    }

}
