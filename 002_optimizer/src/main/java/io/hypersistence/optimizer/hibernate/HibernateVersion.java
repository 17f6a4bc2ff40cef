/*
 * Detects which Hibernate ORM release is on the classpath by probing for one marker class per
 * constant, and exposes it as a two-digit number for comparisons. Constants are declared oldest to
 * newest. The constructor parses the version digits from each name. getCurrentVersion scans from
 * the newest constant down and caches the first match in a static field.
 */
package io.hypersistence.optimizer.hibernate;

import io.hypersistence.optimizer.util.ReflectionUtils;

/**
 * Enum simplifying version handling.
 *
 */
public enum HibernateVersion {
	ORM_33 {
		@Override
		public boolean matches() {
			// A constant matches when ReflectionUtils.getClassOrNull returns a non-null class for
			// its marker name; every constant below follows the same pattern with its own class.
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.SessionFactoryObserver" ) != null;
		}
	},
	ORM_35 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.LockOptions" ) != null;
		}
	},
	ORM_36 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.LobHelper" ) != null;
		}
	},
	ORM_41 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.MultiTenancyStrategy" ) != null;
		}
	},
	ORM_42 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.loader.entity.BatchingEntityLoaderBuilder" ) != null;
		}
	},
	ORM_43 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.engine.jdbc.cursor.spi.RefCursorSupport" ) != null;
		}
	},
	ORM_50 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.boot.MetadataSources" ) != null;
		}
	},
	ORM_51 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.MultiIdentifierLoadAccess" ) != null;
		}
	},
	ORM_52 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.Metamodel" ) != null;
		}
	},
	ORM_53 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.hql.spi.ParameterInformation" ) != null;
		}
	},
	ORM_54 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.id.SequenceMismatchStrategy" ) != null;
		}
	},
	ORM_55 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.bytecode.BytecodeLogging" ) != null;
		}
	},
	ORM_56 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.dialect.SQLServer2016Dialect" ) != null;
		}
	},
	ORM_60 {
		@Override
		public boolean matches() {
			return ( Class<?> ) ReflectionUtils.getClassOrNull( "org.hibernate.annotations.JdbcType" ) != null;
		}
	};

	/**
	 * Null until detection succeeds; a failed detection leaves it null, so the next call probes
	 * again.
	 */
	private static HibernateVersion currentVersion;

	private int majorVersion;
	private int minorVersion;

	HibernateVersion() {
		// the digits after "ORM_" hold the major and minor version
		final String name = name();
		// Takes exactly one digit each for major and minor: ORM_52 gives major 5 from index 4 and
		// minor 2 from index 5.
		majorVersion = Integer.parseInt( name.substring( 4, 5 ) );
		minorVersion = Integer.parseInt( name.substring( 5, 6 ) );
	}

	public abstract boolean matches();

	public int getMajorMinorVersion() {
		// ORM_52 yields 5 * 10 + 2 = 52; because minor is a single digit, these values rise in
		// declaration order.
		return ( majorVersion * 10 ) + minorVersion;
	}

	public static HibernateVersion getCurrentVersion() {
		if ( currentVersion == null ) {
			// check from the newest version down, so the first match is the most recent one
			HibernateVersion[] versions = HibernateVersion.values();
			for ( int i = versions.length - 1; i >= 0; i-- ) {
				final HibernateVersion version = versions[i];
				// Stops at the first hit, so the marker classes of older constants are not probed
				// once a newer one matches.
				if ( version.matches() ) {
					currentVersion = version;
					break;
				}
			}
		}
		if ( currentVersion == null ) {
			throw new IllegalStateException( "No Hibernate version could be detected!" );
		}

		return currentVersion;
	}

	public static boolean isCurrentVersionAtLeast(final HibernateVersion hibernateVersion) {
		// Compares the two-digit numbers, e.g. a current ORM_56 against ORM_52 is 56 >= 52, so
		// true; it throws like getCurrentVersion when nothing is detected.
		return getCurrentVersion().getMajorMinorVersion() >= hibernateVersion.getMajorMinorVersion();
	}

	@Override
	public String toString() {
		// Renders ORM_60 as "Hibernate ORM 6.0".
		return String.format( "Hibernate ORM %d.%d", majorVersion, minorVersion );
	}
}
