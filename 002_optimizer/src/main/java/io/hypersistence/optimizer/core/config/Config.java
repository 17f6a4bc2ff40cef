package io.hypersistence.optimizer.core.config;

import io.hypersistence.optimizer.core.event.AbstractEventSender;
import io.hypersistence.optimizer.core.event.EmptyEventDecorator;
import io.hypersistence.optimizer.core.event.EmptyEventFilter;
import io.hypersistence.optimizer.core.event.EventDecorator;
import io.hypersistence.optimizer.core.event.EventFilter;
import io.hypersistence.optimizer.core.event.EventHandler;
import io.hypersistence.optimizer.core.event.EventSender;
import io.hypersistence.optimizer.core.event.LogEventHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code Config} - the settings of one scan: its properties, its scanner flags and where its events go
 *
 */
public abstract class Config {

	/**
	 * The Hibernate ORM settings of the scanned factory. The scanners and EnversEventFilter read it by
	 * reflection and keep the reference, so the map is never replaced.
	 */
	private final Map<String, Object> hibernateProperties = new HashMap<String, Object>();

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private boolean mappingScannerEnabled = true;

	private boolean configurationScannerEnabled = true;

	private boolean runtimeScannerEnabled = true;

	private volatile EventFilter eventFilter = EmptyEventFilter.INSTANCE;

	private volatile EventHandler eventHandler = LogEventHandler.INSTANCE;

	/**
	 * Reads the current filter and handler on every send, so a filter set after the scanners took
	 * the sender still applies.
	 */
	private final EventSender eventSender = new AbstractEventSender() {
		@Override
		protected EventFilter getEventFilter() {
			return eventFilter;
		}

		@Override
		protected EventDecorator getEventDecorator() {
			return EmptyEventDecorator.INSTANCE;
		}

		@Override
		protected EventHandler getEventHandler() {
			return eventHandler;
		}
	};

	public EventSender getEventSender() {
		return eventSender;
	}

	/**
	 * The live map of the scan's own settings, such as {@code hypersistence.max_event_size}.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Adds the given settings, keeping the values already set here, and hands the result to the
	 * event handler when it takes properties.
	 */
	public void mergeProperties(Map<String, Object> properties) {
		for ( Map.Entry<String, Object> property : properties.entrySet() ) {
			if ( !this.properties.containsKey( property.getKey() ) ) {
				this.properties.put( property.getKey(), property.getValue() );
			}
		}
		if ( eventHandler instanceof PropertiesSetter ) {
			( (PropertiesSetter) eventHandler ).setProperties( this.properties );
		}
	}

	public boolean isMappingScannerEnabled() {
		return mappingScannerEnabled;
	}

	public boolean isConfigurationScannerEnabled() {
		return configurationScannerEnabled;
	}

	public boolean isRuntimeScannerEnabled() {
		return runtimeScannerEnabled;
	}

	public void setEventFilter(EventFilter eventFilter) {
		this.eventFilter = eventFilter;
	}

	/**
	 * Events go to {@link LogEventHandler} until another handler is set here.
	 */
	public void setEventHandler(EventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * {@code Property} - reads typed settings from a property map
	 */
	public static final class Property {

		private Property() {
		}

		/**
		 * Returns the value of the given property as an instance of the default value's class, or the
		 * default value when the property is absent. Strings and other numbers are converted, so a
		 * value that is no number throws NumberFormatException.
		 */
		@SuppressWarnings("unchecked")
		public static <T> T getValue(Map<String, Object> properties, String name, T defaultValue) {
			Object value = properties != null ? properties.get( name ) : null;
			if ( value == null || defaultValue.getClass().isInstance( value ) ) {
				return value != null ? (T) value : defaultValue;
			}
			String text = value.toString().trim();
			if ( defaultValue instanceof Integer ) {
				return (T) Integer.valueOf( text );
			}
			// The settings read through here take Integer or Long defaults.
			return (T) Long.valueOf( text );
		}

		/**
		 * {@code Stringifier} - reads settings written as text, such as a query comment
		 * {@code "hypersistence.query.max_result_size=10, hypersistence.query.timeout_millis=50"}:
		 * {@code name=value} pairs separated by commas or semicolons.
		 */
		public static final class Stringifier {

			private final String text;

			public Stringifier(String text) {
				this.text = text;
			}

			/**
			 * Pairs without an {@code =} are skipped; the values stay strings.
			 */
			public Map<String, Object> getProperties() {
				Map<String, Object> properties = new LinkedHashMap<String, Object>();
				for ( String pair : text.split( "[,;]" ) ) {
					int separator = pair.indexOf( '=' );
					if ( separator > 0 ) {
						properties.put( pair.substring( 0, separator ).trim(), pair.substring( separator + 1 ).trim() );
					}
				}
				return properties;
			}
		}
	}
}
