package stGate;

import net.sf.jasperreports.engine.query.JRJdbcQueryExecuterFactory;

/** Query executer factory of the PrestizSQL language: SQL run on the fill's JDBC connection. */
public class StQueryExecuterFactory extends JRJdbcQueryExecuterFactory {
}
