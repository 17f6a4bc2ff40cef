/*
 * Walks every entity mapped in a Hibernate session factory and emits a mapping event for each
 * pattern it recognises: inheritance strategy, natural-id caching, identifier generators and their
 * optimizers, enum, LOB and version columns, fetch strategies, to-one and collection association
 * shapes, and missing add/remove synchronisation methods. For each entity, scan builds one
 * ScannerContext holding the persister, metamodel, mapped class, a sample instance and association
 * counters. It then runs the inheritance, cache, identifier and per-attribute checks, and finally
 * postScanEntity, which reads the counters the association checks incremented. Each check is
 * wrapped in an Action handed to the inherited executor, and every event goes out through
 * sendEvent.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.core.event.Event;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMappingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.BidirectionalSynchronizationEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ElementCollectionArrayEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ElementCollectionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ElementCollectionListEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ManyToManyCascadeRemoveEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ManyToManyListEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.NullCollectionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.OneToOneParentSideEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.OneToOneWithoutMapsIdEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.SqlServerForeignKeyLockingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.UnidirectionalOneToManyEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.UnidirectionalOneToManyJoinTableEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.BatchFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.EagerFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.ExtraLazyCollectionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.SubSelectFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.EnumTypeStringEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.IntegerVersionColumnSizeEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.LargeColumnEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.LongVersionColumnSizeEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.TimestampVersionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.cache.NaturalIdCacheEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.HiLoOptimizerEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.IdentityGeneratorEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.PostInsertGeneratorEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.PrimitiveIdentifierEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.TableGeneratorEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.inheritance.StringDiscriminatorTypeEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.inheritance.TablePerClassInheritanceEvent;
import io.hypersistence.optimizer.util.ReflectionUtils;
import io.hypersistence.optimizer.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.AbstractPostInsertGenerator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.MultipleHiLoPerTableGenerator;
import org.hibernate.id.enhanced.HiLoOptimizer;
import org.hibernate.id.enhanced.LegacyHiLoAlgorithmOptimizer;
import org.hibernate.id.enhanced.Optimizer;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.BasicCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.persister.walking.spi.AssociationAttributeDefinition;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.property.access.spi.Setter;
import org.hibernate.tuple.IdentifierProperty;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.hibernate.tuple.component.ComponentTuplizer;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityBasedAssociationAttribute;
import org.hibernate.tuple.entity.EntityBasedBasicAttribute;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.EntityTuplizer;
import org.hibernate.tuple.entity.VersionProperty;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.ArrayType;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BagType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.CustomType;
import org.hibernate.type.EntityType;
import org.hibernate.type.EnumType;
import org.hibernate.type.ForeignKeyDirection;
import org.hibernate.type.IdentifierBagType;
import org.hibernate.type.ListType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.sql.BlobTypeDescriptor;
import org.hibernate.type.descriptor.sql.ClobTypeDescriptor;
import org.hibernate.type.descriptor.sql.LongNVarcharTypeDescriptor;
import org.hibernate.type.descriptor.sql.NClobTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarbinaryTypeDescriptor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate55MappingScanner - Runtime mapping scanner for Hibernate 5.5
 *
 */
public final class Hibernate55MappingScanner extends AbstractHibernate55Scanner {

	/**
	 * Only forwards the configuration; executor, dialect, sender and getSessionFactory used below
	 * are inherited rather than declared in this class.
	 */
	public Hibernate55MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	/**
	 * Entry point: one pass over all entity persisters, with the per-entity steps in a fixed order
	 * so that postScanEntity runs after every attribute of that entity has been passed to
	 * scanEntityAttribute.
	 */
	@Override
	public final void scan() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// The map is keyed by entity name, so dynamic-map entities sharing the Map class
				// still get one entry each.
				Map<String, EntityPersister> entityPersisterMap = getSessionFactory().getMetamodel().entityPersisters();

				for ( Map.Entry<String, EntityPersister> entityPersisterMapEntry : entityPersisterMap.entrySet()) {
					// A fresh context per entity means the many-to-one and one-to-one counters
					// start at zero for every entity and never leak between entities.
					ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

					scanEntityInheritance(scannerContext);

					scanEntityCache(scannerContext);

					scanEntityIdentifier(scannerContext);

					// getProperties holds the non-identifier attributes only; the identifier was
					// already covered by scanEntityIdentifier.
					final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

					for( NonIdentifierAttribute entityAttribute : entityAttributes ) {
						scanEntityAttribute(entityAttribute, scannerContext);
					}

					// Must follow the attribute loop, because its decision depends on the
					// association counts that the attribute scans accumulate.
					postScanEntity(scannerContext);
				}
			}
		});
	}

	/**
	 * Flags two inheritance layouts: a union-subclass persister spanning several tables, and a
	 * single-table hierarchy whose discriminator is a string.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;
				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
					// isMultiTable separates a real table-per-class hierarchy from a
					// union-subclass persister that maps just one table.
					if( unionSubclassEntityPersister.isMultiTable() ) {
						sendEvent(
								scannerContext,
								new TablePerClassInheritanceEvent(scannerContext.entityClass)
						);
					}
				}
				else if (entityPersister instanceof SingleTableEntityPersister) {
					SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
					// Requiring the root entity name means the hierarchy is reported once, from
					// its root, instead of once per subclass sharing the same discriminator
					// column.
					if(
						singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
						singleTableEntityPersister.getDiscriminatorType() instanceof StringType
					) {
						sendEvent(
								scannerContext,
								new StringDiscriminatorTypeEvent(scannerContext.entityClass)
						);
					}
				}
			}
		});
	}

	/**
	 * Reports an entity that declares a natural identifier but has no natural-id cache; entities
	 * without a natural id never produce this event.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;
				if(entityPersister.hasNaturalIdentifier()) {
					if(!entityPersister.hasNaturalIdCache()) {
						sendEvent(
								scannerContext,
								new NaturalIdCacheEvent(scannerContext.entityClass)
						);
					}
				}
			}
		});
	}

	/**
	 * Dispatches on the generator kind without wrapping in an Action itself; both callees wrap
	 * their own work.
	 */
	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		final EntityPersister entityPersister = scannerContext.entityPersister;
		final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		// A composite generator holds one generation plan per generated part of the key, so it is
		// unpacked and its parts are scanned separately.
		if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator(
					(CompositeNestedGeneratedValueGenerator) identifierGenerator,
					scannerContext
			);
		}
		else {
			scanBasicIdentifierGenerator(
					identifierGenerator,
					identifierPropertyName,
					scannerContext
			);
		}
	}

	/**
	 * Classifies one identifier generator and then checks whether the entity's identifier getter
	 * returns a primitive. Called for the entity's plain identifier and, from
	 * scanCompositeIdentifierGenerator, once per composite sub-generator with the setter's method
	 * name as the property name.
	 */
	private void scanBasicIdentifierGenerator(
			IdentifierGenerator identifierGenerator,
			String identifierPropertyName,
			ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Post-insert generators obtain the key only after the INSERT; IDENTITY gets its
				// own event carrying whether the dialect could use sequences instead.
				if(identifierGenerator instanceof AbstractPostInsertGenerator) {
					if(identifierGenerator instanceof IdentityGenerator) {
						sendEvent(
								scannerContext,
								new IdentityGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName(),
										dialect.supportsSequences()
								)
						);
					}
					else {
						sendEvent(
								scannerContext,
								new PostInsertGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName()
								)
						);
					}
				}
				else if (identifierGenerator instanceof SequenceStyleGenerator) {
					// Without sequence support this generator is reported as a table generator,
					// with false passed for sequence support.
					if ( !dialect.supportsSequences() ) {
						sendEvent(
								scannerContext,
								new TableGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										false
								)
						);
					}
					// The optimizer is checked whether or not the dialect supports sequences.
					Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				}
				else if (identifierGenerator instanceof TableGenerator) {
					// An explicit table generator is always reported, with the dialect's sequence
					// support attached so the event can tell whether a sequence was an option.
					sendEvent(
							scannerContext,
							new TableGeneratorEvent(
									scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences()
							)
					);
					Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				}
				else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
					// This generator is flagged both as table-based and as using hi/lo, with no
					// optimizer lookup needed.
					sendEvent(
							scannerContext,
							new TableGeneratorEvent(
									scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences()
							)
					);
					sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(
									scannerContext.entityClass,
									scannerContext.entityPersister.getIdentifierPropertyName()
							)
					);
				}

				// The primitive check runs for every generator kind, including when no generator
				// branch above matched.
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				Getter identifierGetter = entityTuplizer.getIdentifierGetter();

				// Entities without an identifier property have no getter, so the primitive check
				// is skipped for them.
				if(identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();

					// Example: an id declared as long, not Long, makes isPrimitive true and
					// produces a PrimitiveIdentifierEvent.
					if(identifierClass.isPrimitive()) {
						sendEvent(
								scannerContext,
								new PrimitiveIdentifierEvent(
										scannerContext.entityClass,
										scannerContext.entityPersister.getIdentifierPropertyName(),
										identifierClass
								)
						);
					}
				}
			}
		});
	}

	/**
	 * Scans the sub-generators of a composite key and then the component type describing the key,
	 * reporting each primitive component property.
	 */
	private void scanCompositeIdentifierGenerator(
			CompositeNestedGeneratedValueGenerator identifierGenerator,
			ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				// The plan list and each plan's generator and setter are private Hibernate fields
				// read by name; getFieldValueOrNull yields null when they cannot be read, and the
				// null checks below then skip them.
				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
								ReflectionUtils.getFieldValueOrNull(
										identifierGenerator, "generationPlans");

				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						IdentifierGenerator subGenerator = (IdentifierGenerator)
								ReflectionUtils.getFieldValueOrNull(
										generationPlan, "subGenerator");
						Setter injector = (Setter)
								ReflectionUtils.getFieldValueOrNull(
										generationPlan, "injector");

						// A plan missing either its generator or its setter is ignored rather than
						// scanned with partial data.
						if (subGenerator != null && injector != null) {
							scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
						}
					}
				}

				// Starts from the identifier property's own type, which is a ComponentType for an
				// embedded identifier.
				ComponentType componentType = null;
				IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

				if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
					componentType = (ComponentType) identifierProperty.getType();
				}

				if (entityTuplizer instanceof AbstractEntityTuplizer) {
					AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

					// When the tuplizer exposes an identifier mapper type (the IdClass-style
					// mapping), it replaces the type found above, so its properties are the ones
					// checked.
					Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

					if (identifierMapperType instanceof ComponentType) {
						componentType = (ComponentType) identifierMapperType;
					}
				}

				// With neither an embedded identifier nor a mapper component, no per-property
				// primitive check is done.
				if (componentType != null) {
					ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
					String[] componentProperties = componentType.getPropertyNames();

					for (String componentProperty : componentProperties) {
						// The getter is fetched by the property's index within the component, so
						// names and getters stay aligned.
						int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);

						Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

						if (compositeIdentifierGetter != null) {
							Class identifierClass = compositeIdentifierGetter.getReturnType();

							// Example: an IdClass with fields long orderId and Long lineId reports
							// only orderId.
							if (identifierClass.isPrimitive()) {
								sendEvent(
										scannerContext,
										new PrimitiveIdentifierEvent(
												scannerContext.entityClass, componentProperty, identifierClass
										)
								);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Reports hi/lo style optimizers, both the current and the legacy algorithm; pooled or other
	 * optimizers, and a null optimizer, produce nothing.
	 */
	private void scanEntitySequenceBasedIdentifier(Optimizer identifierOptimizer, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if ( identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer ) {
					sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(
									scannerContext.entityClass,
									scannerContext.entityPersister.getIdentifierPropertyName()
							)
					);
				}
			}
		});
	}

	/**
	 * Routes each attribute by its runtime class: associations, basic values and the version
	 * property; any other attribute kind is skipped.
	 */
	private void scanEntityAttribute(
			NonIdentifierAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if(entityAttribute instanceof EntityBasedAssociationAttribute) {
					scanEntityBasedAssociationAttribute( (EntityBasedAssociationAttribute) entityAttribute, scannerContext );
				}
				else if( entityAttribute instanceof EntityBasedBasicAttribute) {
					scanEntityBasedBasicAttribute((EntityBasedBasicAttribute)entityAttribute, scannerContext );
				}
				else if( entityAttribute instanceof VersionProperty) {
					scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
				}
			}
		});
	}

	/**
	 * Checks a basic attribute for enums stored as VARCHAR and for LOB-like columns that are
	 * loaded eagerly.
	 */
	private void scanEntityBasedBasicAttribute(EntityBasedBasicAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type attributeType = entityAttribute.getType();

				// Enums are mapped through CustomType wrapping an EnumType user type, so both
				// layers must match before the SQL type is read.
				if ( attributeType instanceof CustomType ) {
					CustomType customType = (CustomType) attributeType;
					UserType userType = customType.getUserType();

					if ( userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						int [] sqlTypes = enumType.sqlTypes();
						// Only the first SQL type is inspected; the check assumes sqlTypes returns
						// at least one entry.
						if (Types.VARCHAR == sqlTypes[0]) {
							sendEvent(
									scannerContext,
									new EnumTypeStringEvent(
											scannerContext.entityClass, entityAttribute.getName()
									)
							);
						}
					}
				}
				else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
					// The event carries whether the column is updatable and whether the entity
					// uses dynamic update, both of which affect whether the large value is
					// rewritten by UPDATE statements.
					boolean updatable = entityAttribute.isUpdateable();
					boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

					sendEvent(
							scannerContext,
							new LargeColumnEvent(
									scannerContext.entityClass,
									entityAttribute.getName(),
									updatable,
									dynamicUpdate
							)
					);
				}
			}
		});
	}

	/**
	 * Emits one event per entity when the dialect is SQLServer2005Dialect, the entity has at least
	 * one many-to-one or one-to-one-without-MapsId association, and dynamic update is off; the
	 * counts from associationInfo go into the event.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		// isAssignableFrom also accepts subclasses of SQLServer2005Dialect.
		if ( SQLServer2005Dialect.class.isAssignableFrom( dialect.getClass() ) &&
				scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
				!scannerContext.entityMetamodel.isDynamicUpdate()) {
			sendEvent(
				scannerContext,
				new SqlServerForeignKeyLockingEvent(
						scannerContext.entityClass,
						scannerContext.associationInfo.manyToOneCount,
						scannerContext.associationInfo.oneToOneWithoutMapsIdCount
				)
			);
		}
	}

	/**
	 * True when the type's SQL descriptor is one of the blob, clob, nclob, varbinary or long
	 * nvarchar descriptors; types that are not AbstractStandardBasicType, such as custom types,
	 * always return false.
	 */
	private boolean isLobType(Type attributeType) {
		if ( attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType<?> standardBasicType = (AbstractStandardBasicType) attributeType;
			SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

			if ( sqlTypeDescriptor instanceof BlobTypeDescriptor ||
					sqlTypeDescriptor instanceof ClobTypeDescriptor ||
					sqlTypeDescriptor instanceof NClobTypeDescriptor ||
					sqlTypeDescriptor instanceof VarbinaryTypeDescriptor ||
					sqlTypeDescriptor instanceof LongNVarcharTypeDescriptor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs every association check on one attribute: eager, batch and subselect fetching; to-one
	 * shape with its counters; and for collections, extra-lazy loading, element collections,
	 * one-to-many and many-to-many shapes, synchronisation methods and null defaults.
	 */
	private void scanEntityBasedAssociationAttribute(
			final EntityBasedAssociationAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {

				// JOIN fetch mode already counts as eager; only when it is not are the to-one
				// checks below consulted.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				AssociationType associationType = (AssociationType) entityAttribute.getType();

				// Collections skip this block, so for them only FetchMode.JOIN marks eager
				// fetching.
				if ( !eagerFetching && associationType instanceof EntityType ) {
					EntityType entityType = (EntityType) associationType;
					// isEager is called with a null argument, relying on the mapping default
					// rather than any session-level override.
					eagerFetching = entityType.isEager( null );

					Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());

					if ( joinable instanceof EntityPersister) {
						EntityPersister joinableEntityPersister = (EntityPersister) joinable;

						// A target entity that cannot be proxied must be loaded immediately, so
						// the association is treated as eager even if mapped LAZY.
						if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
							eagerFetching = true;
						}
					}
				}

				if(eagerFetching) {
					sendEvent(
							scannerContext,
							new EagerFetchingEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
				}

				// Batch and subselect checks both return false for non-collection attributes, so
				// these two events come only from collections.
				if (usesBatchFetch(entityAttribute, scannerContext)) {
					sendEvent(
							scannerContext,
							new BatchFetchingEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
				}

				if (usesSubSelectFetch(entityAttribute, scannerContext)) {
					sendEvent(
							scannerContext,
							new SubSelectFetchingEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
				}

				// The to-one classification decides which branch runs; NOT_AVAILABLE, returned for
				// collections and other shapes, falls through to the collection checks.
				ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
				if(toOneAssociationType == ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID) {
					sendEvent(
							scannerContext,
						new OneToOneWithoutMapsIdEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
						)
					);
					// Counted for postScanEntity as well as reported here.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				}
				else if (toOneAssociationType == ToOneAssociationType.MANY_TO_ONE) {
					// Plain many-to-one associations raise no event of their own; they only feed
					// the count used by postScanEntity.
					scannerContext.associationInfo.manyToOneCount++;
				}
				else if(toOneAssociationType == ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE) {
					boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
					// The unwrapProxy field is read reflectively from the association type and
					// passed along as the no-proxy flag; it must hold a boolean or the cast fails.
					boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

					// Bytecode-enhanced entities are not reported, so the event always carries
					// false for enhancement.
					if(!enhancedForLazyLoading) {
						sendEvent(
								scannerContext,
								new OneToOneParentSideEvent(
										scannerContext.entityClass,
										entityAttribute.getName(),
										enhancedForLazyLoading,
										lazyToOneNoProxy
								)
						);
					}
				}
				else if (entityAttribute.getType().isCollectionType()) {
					// Only reached for collection types, so toCollectionDefinition is expected to
					// succeed here.
					CollectionPersister collectionPersister = entityAttribute
							.toCollectionDefinition()
							.getCollectionPersister();

					// Extra-lazy is reported independently of the shape checks below.
					if ( collectionPersister.isExtraLazy() ) {
						sendEvent(
								scannerContext,
								new ExtraLazyCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					}

					// A non-entity element means a collection of basic or embeddable values;
					// list-like and array forms get their own event, and every element collection
					// also gets the general ElementCollectionEvent.
					if (isElementCollection(collectionPersister)) {
						if (isList(collectionPersister)) {
							sendEvent(
									scannerContext,
									new ElementCollectionListEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
						else if (isArray(collectionPersister)) {
							sendEvent(
									scannerContext,
									new ElementCollectionArrayEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}

						sendEvent(
								scannerContext,
								new ElementCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					}
					else if(collectionPersister.getElementType() instanceof ManyToOneType) {
						// Checked before many-to-many, so a one-to-many that owns its join column
						// with no mappedBy is classified here first.
						if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
							sendEvent(
									scannerContext,
									new UnidirectionalOneToManyEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
						else if (collectionPersister.isManyToMany()) {
							// Many-to-many persisters can still stand for a unidirectional
							// one-to-many backed by a join table, so the mapping is classified
							// before reporting.
							ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
									entityAttribute,
									collectionPersister,
									scannerContext
							);

							if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
								// BagType here means the collection has no order column and no set
								// semantics, such as a plain List.
								if (entityAttribute.getType() instanceof BagType) {
									sendEvent(
											scannerContext,
											new ManyToManyListEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}
								// Cascading DELETE across a many-to-many is reported whether or
								// not the side is inverse.
								if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
									sendEvent(
											scannerContext,
											new ManyToManyCascadeRemoveEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}

								// For the inverse, mutable side, the child class is checked first
								// for add/remove methods taking the parent, then the parent for
								// methods taking the child; the event fires only when neither has
								// both.
								if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
									Class parentEntityClass = scannerContext.entityClass;
									Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

									// The event reports the missing flags from the parent-class
									// check, since that is the status left after the second
									// lookup.
									if(!bidirectionalSynchronizationMethodStatus.isValid()) {
										bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
												parentEntityClass, childEntityClass
										);

										if(!bidirectionalSynchronizationMethodStatus.isValid()) {
											sendEvent(
													scannerContext,
													new BidirectionalSynchronizationEvent(
															scannerContext.entityClass,
															entityAttribute.getName(),
															childEntityClass,
															bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
															bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
													)
											);
										}
									}
								}
							}
							else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
								// A join-table one-to-many is reported as its own shape and skips
								// the synchronisation check.
								sendEvent(
										scannerContext,
										new UnidirectionalOneToManyJoinTableEvent(
												scannerContext.entityClass,
												entityAttribute.getName()
										)
								);
							}
						}
						else if(collectionPersister.isMutable()) {
							// Remaining entity collections here are bidirectional one-to-many; the
							// parent must offer add and remove methods taking the child, otherwise
							// the event names which one is missing.
							Class parentEntityClass = scannerContext.entityClass;
							Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
									getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

							if(!bidirectionalSynchronizationMethodStatus.isValid()) {
								sendEvent(
										scannerContext,
										new BidirectionalSynchronizationEvent(
												scannerContext.entityClass,
												entityAttribute.getName(),
												childEntityClass,
												bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
												bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
										)
								);
							}
						}
					}

					// Applies to every collection shape, element collections included, whenever a
					// freshly created entity leaves the field null.
					if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
						sendEvent(
								scannerContext,
								new NullCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					}
				}
			}
		});
	}

	/**
	 * Maps the version column's JDBC type to an event: TIMESTAMP, INTEGER or BIGINT each have one;
	 * any other SQL type, or a type that is not AbstractStandardBasicType, yields nothing.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type versionType = versionProperty.getType();

				if ( versionType instanceof AbstractStandardBasicType ) {
					AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
					SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

					int sqlType = sqlTypeDescriptor.getSqlType();

					if (Types.TIMESTAMP == sqlType) {
						sendEvent(
								scannerContext,
								new TimestampVersionEvent(
										scannerContext.entityClass,
										versionProperty.getName()
								)
						);
					}
					else if (Types.INTEGER == sqlType) {
						sendEvent(
								scannerContext,
								new IntegerVersionColumnSizeEvent(
										scannerContext.entityClass, versionProperty.getName()
								)
						);
					}
					else if (Types.BIGINT == sqlType) {
						sendEvent(
								scannerContext,
								new LongVersionColumnSizeEvent(
										scannerContext.entityClass, versionProperty.getName()
								)
						);
					}
				}
			}
		});
	}

	/**
	 * Any element type other than an entity type counts, so collections of embeddables and of
	 * basic values both qualify.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bags, indexed lists and identifier bags are all list-like; sets and maps are not.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		return (collectionType instanceof BagType) ||
				(collectionType instanceof ListType) ||
				(collectionType instanceof IdentifierBagType);
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * Classifies a to-one attribute from its Hibernate type and the owning entity's identifier
	 * generator.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();

		if(associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;

			// A many-to-one flagged as a logical one-to-one is a one-to-one owned through a
			// foreign key column.
			if(manyToOneType.isLogicalOneToOne()) {
				IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
				if( !(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}
				else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
					// Example: with a ForeignGenerator on property "post" and the association also
					// named "post", the identifier is derived from it, giving WITH_MAPS_ID; if
					// neither test holds the association drops through to MANY_TO_ONE.
					if(foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) || manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}

			// Reached both for ordinary many-to-one and for a logical one-to-one whose foreign
			// generator does not match.
			return ToOneAssociationType.MANY_TO_ONE;
		}

		else if(associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;
			// A OneToOneType pointing TO_PARENT is the side that does not hold the foreign key.
			if (oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}


	/**
	 * A one-to-many that is neither inverse nor mapped by another property owns the relation, here
	 * through a join column; null and empty mappedBy both count as absent.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() && !collectionPersister.isInverse() &&
				StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	/**
	 * True only for collections whose persister has a batch size above zero; to-one attributes
	 * always return false.
	 */
	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = (AssociationType) entityAttribute.getType();

		if ( associationType.isCollectionType() ) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if( joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				// Example: a collection mapped with batch size 10 returns true; the default of
				// zero or below returns false.
				if( collectionPersister.getBatchSize() > 0 ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same lookup as usesBatchFetch, but tests whether the collection loads by subselect.
	 */
	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = (AssociationType) entityAttribute.getType();

		if ( associationType.isCollectionType() ) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if( joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				if( collectionPersister.isSubselectLoadable() ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Decides whether a many-to-many persister truly maps a many-to-many or a unidirectional
	 * one-to-many over a join table.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(
			EntityBasedAssociationAttribute entityAttribute,
			CollectionPersister collectionPersister,
			ScannerContext scannerContext) {

		String mappedByProperty = collectionPersister.getMappedByProperty();

		// Without a mappedBy there is nothing to cross-check, so it is taken as a real
		// many-to-many.
		if(mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}
		else {
			// The cast assumes a many-to-many persister is a BasicCollectionPersister; its element
			// persister is the entity on the other side.
			EntityPersister otherSideEntityPersister = ( (BasicCollectionPersister) collectionPersister ).getElementPersister();
			EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

			// Searches the other entity for a collection whose mappedBy names this attribute; a
			// match sharing the same table confirms a genuine bidirectional many-to-many.
			for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
				if(otherSideAttribute.getType().isCollectionType()) {
					AssociationAttributeDefinition otherSideAssociationAttributeDefinition =
							(AssociationAttributeDefinition) otherSideAttribute;

					CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition
							.toCollectionDefinition()
							.getCollectionPersister();

					// Assumes every collection attribute on the other side is an association
					// attribute; the casts fail otherwise.
					if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
						String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
						String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute)
								.getType()
								.getAssociatedJoinable(scannerContext.sessionFactory)
								.getTableName();

						if(tableName.equals(otherSideTableName)) {
							return ManyToManyAssociationType.MANY_TO_MANY;
						}
					}
				}
			}

			// If no matching counterpart exists, the JPA annotation on the field or getter
			// decides; with neither annotation present, many-to-many is the default.
			Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

			if(entityAttributeMember instanceof Field) {
				Field entityAttributeField = (Field) entityAttributeMember;

				if ( entityAttributeField.getAnnotation( OneToMany.class ) != null) {
					return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
				}

				if ( entityAttributeField.getAnnotation( ManyToMany.class ) != null ) {
					return ManyToManyAssociationType.MANY_TO_MANY;
				}
			}
			else if(entityAttributeMember instanceof Method) {
				Method entityAttributeMethod = (Method) entityAttributeMember;

				if ( entityAttributeMethod.getAnnotation( OneToMany.class ) != null) {
					return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
				}

				if ( entityAttributeMethod.getAnnotation( ManyToMany.class ) != null ) {
					return ManyToManyAssociationType.MANY_TO_MANY;
				}
			}

			return ManyToManyAssociationType.MANY_TO_MANY;
		}
	}

	/**
	 * Finds the Java field or method behind the attribute through the owning entity's tuplizer
	 * getter, using the attribute's index in that entity's metamodel.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = entityAttribute.getSource();
		EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		int entityAttributeIndex = entityPersister
				.getEntityMetamodel()
				.getPropertyIndex(entityAttribute.getName());

		Getter getter = entityTuplizer.getGetter(entityAttributeIndex);
		return getter.getMember();
	}

	/**
	 * Each flag is true when the lookup for that prefix and the other class comes back empty, so
	 * true means missing.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass, Class thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
	}

	/**
	 * True only when a sample instance exists, a field named like the attribute is found, and its
	 * value on that instance is null; any failure along the way yields false.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;

		if(entity != null) {
			// Field lookup uses the attribute name, so attributes accessed only through getters
			// with no same-named field are not checked.
			Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());

			if(attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);

				if(attributeDefaultValue == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Records which of the add and remove synchronisation methods is absent.
	 */
	private static final class BidirectionalSynchronizationMethodStatus {
		private final boolean addMethodMissing;
		private final boolean removeMethodMissing;

		BidirectionalSynchronizationMethodStatus(boolean addMethodMissing, boolean removeMethodMissing) {
			this.addMethodMissing = addMethodMissing;
			this.removeMethodMissing = removeMethodMissing;
		}

		boolean isAddMethodMissing() {
			return addMethodMissing;
		}

		boolean isRemoveMethodMissing() {
			return removeMethodMissing;
		}

		/**
		 * Valid only when both methods are present; a missing add or a missing remove alone is
		 * enough to fail.
		 */
		boolean isValid() {
			return !addMethodMissing && !removeMethodMissing;
		}
	}

	/**
	 * Outcome of getManyToManyAssociationType for a collection mapped through a many-to-many
	 * persister.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Shapes returned by getToOneAssociationType; NOT_AVAILABLE covers collections and unmatched
	 * one-to-one types.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Per-entity state shared by all checks of one scan pass; the association counters are the
	 * only mutable part.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		private final Object entity;
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// A sample instance is created so default field values can be inspected; it is null
			// when instantiation fails, which disables the null-collection check.
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		/**
		 * Counts filled in by scanEntityBasedAssociationAttribute and read by postScanEntity.
		 */
		static class AssociationInfo  {
			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				return this.manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}

	/**
	 * Single exit point for events; for dynamic-map entities, whose class is Map, the entity name
	 * is written into the event so it still identifies the entity.
	 */
	private void sendEvent(ScannerContext scannerContext, Event event) {
		if ( event instanceof EntityMappingEvent) {
			EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;

			// Example: a dynamic-map entity named "Book" yields events whose entity class is Map,
			// so entityName is set to "Book" reflectively before sending.
			if ( entityMappingEvent.getEntityClass() == Map.class ) {
				ReflectionUtils.setFieldValue( entityMappingEvent, "entityName", scannerContext.entityPersister.getEntityName() );
			}
		}
		super.sender.send(event);
	}

	/**
	 * Returns a constant fixed for this scanner class.
	 */
	@Override
	public final int getSignature() {
		return -173352958;
	}
}
