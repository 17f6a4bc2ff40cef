package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.config.JpaConfig;
import io.hypersistence.optimizer.scan.AbstractJpaScanTest;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Persistence;

public class Hibernate43ScanTest extends AbstractJpaScanTest {

	/**
	 * A Hibernate 4.3 EntityManagerFactory comes from hibernate-entitymanager, for the "scan" unit of
	 * META-INF/persistence.xml.
	 */
	@Override
	protected JpaConfig newJpaConfig() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put( "hibernate.connection.url", URL );
		properties.put( "hibernate.hbm2ddl.auto", "create-drop" );
		return new JpaConfig( Persistence.createEntityManagerFactory( "scan", properties ) );
	}
}
