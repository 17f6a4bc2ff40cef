/*
 * Inspects the Hibernate mapping of every entity persister in the session factory and sends one
 * event through the inherited sender for each mapping pattern it recognises: inheritance strategy,
 * natural-id caching, identifier generation, association fetching and shape, basic and large
 * columns, and version columns. Each check is wrapped in an Action handed to the inherited
 * executor, and several checks queue further Actions of their own. For each entity a
 * ScannerContext holds the persister, its metamodel, the mapped class, a sample instance built by
 * reflection, and per-entity association counters. The association scan increments those counters,
 * and postScanEntity, called after the attribute loop, reads them to decide on the SQL Server
 * foreign-key locking event.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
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
 * {@link AbstractHibernate55Scanner} implementation which looks for data optimizations related
 * with entity mappings.
 */
public final class Hibernate55MappingScanner extends AbstractHibernate55Scanner {

	/**
	 * Only forwards the configuration to the base scanner; executor, sender and dialect used below
	 * are inherited from it.
	 */
	public Hibernate55MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	@Override
	public final void scan() {
		// Visits entities in the iteration order of the metamodel's persister map. For each one it
		// runs the inheritance, cache and identifier checks, then every non-identifier attribute,
		// and finally the post-entity check.
		executor.execute(new Action() {
			@Override
			public void execute() {
				// The map key, the entity name, is not used; every piece of information comes from
				// the persister value.
				for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters().entrySet()) {
					// A new context per entity resets the association counters to zero, so counts
					// from one entity never leak into the next.
					final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

					scanEntityInheritance(scannerContext);
					scanEntityCache(scannerContext);
					scanEntityIdentifier(scannerContext);

					// Identifier attributes are not in this array. They are handled by
					// scanEntityIdentifier, while a version attribute arrives here as a
					// VersionProperty and is routed by scanEntityAttribute.
					final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
					for (NonIdentifierAttribute entityAttribute : entityAttributes) {
						scanEntityAttribute(entityAttribute, scannerContext);
					}

					// Must stay after the attribute loop, because it reads the many-to-one and
					// one-to-one counters that the association scans increment.
					postScanEntity(scannerContext);
				}
			}
		});
	}

	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;
				// Table-per-class hierarchies are mapped by union-subclass persisters; the event
				// is only sent when the persister reports more than one table.
				if (entityPersister instanceof UnionSubclassEntityPersister) {
					final UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
					if (unionSubclassEntityPersister.isMultiTable()) {
						sender.send(new TablePerClassInheritanceEvent(scannerContext.entityClass));
					}
				} else if (entityPersister instanceof SingleTableEntityPersister) {
					final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
					// Limiting the check to the root entity means a single-table hierarchy with a
					// string discriminator yields one event, not one per subclass sharing the
					// root's discriminator.
					if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
							singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
						sender.send(new StringDiscriminatorTypeEvent(scannerContext.entityClass));
					}
				}
			}
		});
	}

	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;
				// Reports entities that declare a natural identifier but have no natural-id cache
				// region; entities without a natural id are skipped.
				if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
					sender.send(new NaturalIdCacheEvent(scannerContext.entityClass));
				}
			}
		});
	}

	/**
	 * Chooses between composite identifier handling and single-generator handling. It runs
	 * directly, and only its two callees queue Actions.
	 */
	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		final EntityPersister entityPersister = scannerContext.entityPersister;
		IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		// Composite identifiers whose parts carry their own generators use the nested generator;
		// any other generator, including null or assigned ones, goes to the basic path, which
		// simply matches none of its type checks.
		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator(
					(CompositeNestedGeneratedValueGenerator) identifierGenerator,
					scannerContext
			);
		} else {
			scanBasicIdentifierGenerator(
					identifierGenerator,
					identifierPropertyName,
					scannerContext
			);
		}
	}

	/**
	 * Classifies one generator by type into identity, other post-insert, sequence-style or table
	 * events, then checks whether the entity's identifier getter returns a primitive. The
	 * composite path also calls it once per sub-generator, passing the injector's method name as
	 * the property name.
	 */
	private void scanBasicIdentifierGenerator(
			final IdentifierGenerator identifierGenerator,
			final String identifierPropertyName,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Post-insert generators obtain the key from the database after the INSERT.
				// Identity is reported with whether the dialect supports sequences, and any other
				// post-insert generator gets the generic event with its simple class name.
				if (identifierGenerator instanceof AbstractPostInsertGenerator) {
					if (identifierGenerator instanceof IdentityGenerator) {
						sender.send(
								new IdentityGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName(),
										dialect.supportsSequences()
								)
						);
					} else {
						sender.send(
								new PostInsertGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName()
								)
						);
					}
				} else if (identifierGenerator instanceof SequenceStyleGenerator) {
					// A sequence-style generator on a dialect without sequences runs on a table,
					// so it is reported as a table generator with the sequence flag false.
					if (!dialect.supportsSequences()) {
						sender.send(
								new TableGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										false
								)
						);
					}

					// Sequence-style and table generators both carry an optimizer, which is
					// checked separately for hi/lo variants.
					final Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(
							identifierOptimizer,
							scannerContext
					);
				} else if (identifierGenerator instanceof TableGenerator) {
					// A table generator is reported whatever the dialect. The flag tells the event
					// whether a sequence would have been available instead.
					sender.send(
							new TableGeneratorEvent(
									scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences()
							)
					);

					final Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(
							identifierOptimizer,
							scannerContext
					);
				}

				// This check runs for every generator type, including none. It is skipped when the
				// tuplizer exposes no identifier getter.
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				Getter identifierGetter = entityTuplizer.getIdentifierGetter();

				if (identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();
					// For example, an id declared as long has a primitive return type and produces
					// the event, while Long does not.
					if (identifierClass.isPrimitive()) {
						sender.send(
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

	private void scanCompositeIdentifierGenerator(
			final CompositeNestedGeneratedValueGenerator identifierGenerator,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// First scans each nested generator, then finds the composite identifier's
				// component type and reports primitive-typed parts.
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				// The generation plans and their sub-generator and injector are read from private
				// fields by name. Any null result is skipped, so nothing is reported for a plan
				// that cannot be read.
				@SuppressWarnings("unchecked")
				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
								ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");

				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
						Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

						if (subGenerator != null && injector != null) {
							scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
						}
					}
				}

				// The identifier property's own component type is the default. If the tuplizer is
				// an AbstractEntityTuplizer with a component identifier-mapper type, that mapper
				// replaces it, so the mapper's part names are the ones reported.
				ComponentType componentType = null;
				IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
				if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
					componentType = (ComponentType) identifierProperty.getType();
				}

				if (entityTuplizer instanceof AbstractEntityTuplizer) {
					AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
					Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
					if (identifierMapperType instanceof ComponentType) {
						componentType = (ComponentType) identifierMapperType;
					}
				}

				if (componentType != null) {
					ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
					String[] componentProperties = componentType.getPropertyNames();

					for (String componentProperty : componentProperties) {
						// Each part's getter is found by its index in the component, and a
						// primitive return type is reported under the part's name rather than the
						// entity's identifier name.
						int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
						Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
						if (compositeIdentifierGetter != null) {
							Class identifierClass = compositeIdentifierGetter.getReturnType();
							if (identifierClass.isPrimitive()) {
								sender.send(
										new PrimitiveIdentifierEvent(
												scannerContext.entityClass,
												componentProperty,
												identifierClass
										)
								);
							}
						}
					}
				}
			}
		});
	}

	private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer,
												   final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Both the enhanced hi/lo optimizer and the legacy hi/lo algorithm optimizer
				// produce the same event; every other optimizer, or a null one, produces nothing.
				if ((identifierOptimizer instanceof HiLoOptimizer) ||
						(identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer)) {
					sender.send(
							new HiLoOptimizerEvent(
									scannerContext.entityClass,
									scannerContext.entityPersister.getIdentifierPropertyName()
							)
					);
				}
			}
		});
	}

	private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute,
									 final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Dispatches on the runtime attribute class; an attribute matching none of the
				// three kinds is ignored.
				if (entityAttribute instanceof EntityBasedAssociationAttribute) {
					scanEntityBasedAssociationAttribute(
							(EntityBasedAssociationAttribute) entityAttribute,
							scannerContext
					);
				} else if (entityAttribute instanceof EntityBasedBasicAttribute) {
					scanEntityBasedBasicAttribute(
							(EntityBasedBasicAttribute) entityAttribute,
							scannerContext
					);
				} else if (entityAttribute instanceof VersionProperty) {
					scanVersionProperty(
							(VersionProperty) entityAttribute,
							scannerContext
					);
				}
			}
		});
	}

	private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute,
											   final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Enum attributes are detected through CustomType wrapping Hibernate's EnumType.
				// Large columns are detected from the SQL type descriptor of standard basic types.
				final Type attributeType = entityAttribute.getType();

				if (attributeType instanceof CustomType) {
					final UserType userType = ((CustomType) attributeType).getUserType();
					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						// Only the first SQL type of the enum mapping is consulted. VARCHAR means
						// the enum is stored by name, which is what EnumTypeStringEvent reports.
						int[] sqlTypes = enumType.sqlTypes();

						if (Types.VARCHAR == sqlTypes[0]) {
							sender.send(
									new EnumTypeStringEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
					}
				} else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
					final boolean updatable = entityAttribute.isUpdateable();
					final boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
					sender.send(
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

	private void postScanEntity(final ScannerContext scannerContext) {
		// isAssignableFrom makes SQLServer2005Dialect and any of its subclasses qualify; every
		// other dialect skips the check. This method runs directly, not through the executor.
		if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
			// Example: an entity with two many-to-one associations, no plain one-to-one, and no
			// dynamic update sends one event carrying the counts 2 and 0. With dynamic update
			// enabled it sends nothing.
			if (scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
					!scannerContext.entityMetamodel.isDynamicUpdate()) {
				sender.send(
						new SqlServerForeignKeyLockingEvent(
								scannerContext.entityClass,
								scannerContext.associationInfo.manyToOneCount,
								scannerContext.associationInfo.oneToOneWithoutMapsIdCount
						)
				);
			}
		}
	}

	private boolean isLobType(Type attributeType) {
		// Only standard basic types expose a SQL type descriptor here; custom, component and
		// association types always return false.
		if (attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
			// Blob, clob, nclob, varbinary and long nvarchar descriptors are all treated as large
			// columns.
			if (sqlTypeDescriptor instanceof BlobTypeDescriptor ||
					sqlTypeDescriptor instanceof ClobTypeDescriptor ||
					sqlTypeDescriptor instanceof NClobTypeDescriptor ||
					sqlTypeDescriptor instanceof VarbinaryTypeDescriptor ||
					sqlTypeDescriptor instanceof LongNVarcharTypeDescriptor) {
				return true;
			}
		}
		return false;
	}

	private void scanEntityBasedAssociationAttribute(
			final EntityBasedAssociationAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Starts as eager when the fetch mode is JOIN. For to-one entity associations it
				// also counts as eager if the type reports itself eager, or if the target entity
				// is not lazy, since then no proxy can stand in for it.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				AssociationType associationType = entityAttribute.getType();

				if (!eagerFetching && associationType instanceof EntityType) {
					EntityType entityType = (EntityType) associationType;
					eagerFetching = entityType.isEager(
							null
					);

					Joinable joinable = entityType.getAssociatedJoinable(
							scannerContext.entityPersister.getFactory()
					);

					if (joinable instanceof EntityPersister) {
						EntityPersister joinableEntityPersister = (EntityPersister) joinable;
						if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
							eagerFetching = true;
						}
					}
				}

				if (eagerFetching) {
					sender.send(
							new EagerFetchingEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
				}

				// Batch and subselect fetching are reported independently of the eager result and
				// of each other. Both only apply to collections.
				if (usesBatchFetch(entityAttribute, scannerContext)) {
					sender.send(
							new BatchFetchingEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
				}

				if (usesSubSelectFetch(entityAttribute, scannerContext)) {
					sender.send(
							new SubSelectFetchingEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
				}

				// Collections classify as NOT_AVAILABLE, so the collection branch below is only
				// reached for attributes that are none of the to-one kinds.
				final ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
				if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType
				) {
					sender.send(
							new OneToOneWithoutMapsIdEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);

					// The counters feed postScanEntity. A one-to-one that shares its parent's key
					// through the foreign generator is counted in neither.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				} else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				} else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					// The parent-side event is sent only when the entity is not bytecode-enhanced,
					// so its enhanced flag is always false. The no-proxy flag comes from the
					// private unwrapProxy field of the one-to-one type.
					final boolean enhancedForLazyLoading =
							scannerContext.entityPersister.isInstrumented();
					final boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

					if(!enhancedForLazyLoading) {
						sender.send(
								new OneToOneParentSideEvent(
										scannerContext.entityClass,
										entityAttribute.getName(),
										enhancedForLazyLoading,
										lazyToOneNoProxy
								)
						);
					}
				} else if (entityAttribute.getType().isCollectionType()) {
					// Collections reach their persister through the collection definition. The
					// checks below are extra-lazy, element-collection shape, entity-collection
					// shape and synchronization methods, then a null default.
					final CollectionPersister collectionPersister = entityAttribute
							.toCollectionDefinition()
							.getCollectionPersister();

					if (collectionPersister.isExtraLazy()) {
						sender.send(
								new ExtraLazyCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					}

					// An element collection always gets the general event. It also gets a list
					// event for bag, list or idbag types, or an array event for arrays, but never
					// both.
					if (isElementCollection(collectionPersister)) {
						if (isList(collectionPersister)) {
							sender.send(
									new ElementCollectionListEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						} else if (isArray(collectionPersister)) {
							sender.send(
									new ElementCollectionArrayEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}

						sender.send(
								new ElementCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					} else if (collectionPersister.getElementType() instanceof ManyToOneType) {
						if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
							sender.send(
									new UnidirectionalOneToManyEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						} else if (collectionPersister.isManyToMany()) {
							final ManyToManyAssociationType manyToManyAssociationType =
									getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);

							if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {

								// A many-to-many mapped as a bag is reported here. Set and list
								// types produce no event from this check.
								if (entityAttribute.getType() instanceof BagType) {
									sender.send(
											new ManyToManyListEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}
								// Reported when the cascade style cascades the DELETE action onto
								// the other side of a many-to-many.
								if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
									sender.send(
											new ManyToManyCascadeRemoveEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}

								// Only the inverse, mutable side is checked for synchronization
								// methods, so the owning side of a bidirectional many-to-many does
								// not produce a second event.
								if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
									final Class parentEntityClass = scannerContext.entityClass;
									final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

									// The child class is checked first and the parent second. For
									// example, if the child has an add method but no remove
									// method, the parent is checked. If the parent has neither,
									// the event reports both as missing, because the parent's
									// status is the one sent.
									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
									if (!bidirectionalSynchronizationMethodStatus.isValid()) {
										bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
										if (!bidirectionalSynchronizationMethodStatus.isValid()) {
											sender.send(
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
							} else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
								sender.send(
										new UnidirectionalOneToManyJoinTableEvent(
												scannerContext.entityClass,
												entityAttribute.getName()
										)
								);
							}
						} else if (collectionPersister.isMutable()) {
							// Reached for mutable one-to-many collections that are inverse or
							// declare mappedBy. Here only the parent class is checked for add and
							// remove methods taking the child.
							final Class parentEntityClass = scannerContext.entityClass;
							final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

							final BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
									getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
							if (!bidirectionalSynchronizationMethodStatus.isValid()) {
								sender.send(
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

					// Runs for every collection, including element collections, and depends on the
					// sample instance built in the context.
					if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
						sender.send(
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

	private void scanVersionProperty(final VersionProperty versionProperty,
									 final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Version columns are classified by JDBC type code: TIMESTAMP, INTEGER and BIGINT
				// each send their own event. Other codes, and types without a standard SQL
				// descriptor, send nothing.
				final Type versionType = versionProperty.getType();
				if(versionType instanceof AbstractStandardBasicType) {
					final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
					final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
					final int sqlType = sqlTypeDescriptor.getSqlType();

					if(Types.TIMESTAMP == sqlType) {
						sender.send(
								new TimestampVersionEvent(
										scannerContext.entityClass,
										versionProperty.getName()
								)
						);
					} else if (Types.INTEGER == sqlType) {
						sender.send(
								new IntegerVersionColumnSizeEvent(
										scannerContext.entityClass,
										versionProperty.getName()
								)
						);
					} else if (Types.BIGINT == sqlType) {
						sender.send(
								new LongVersionColumnSizeEvent(
										scannerContext.entityClass,
										versionProperty.getName()
								)
						);
					}
				}
			}
		});
	}

	private boolean isElementCollection(CollectionPersister collectionPersister) {
		// ManyToOneType is a subclass of EntityType in Hibernate, so collections of entities are
		// excluded and only value or embeddable elements count.
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		// Bags and idbags count as list-like alongside indexed lists, since all three are mapped
		// from java.util.List.
		return (collectionType instanceof BagType ||
				collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType);
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * Maps a ManyToOneType marked as a logical one-to-one to ONE_TO_ONE_WITH_MAPS_ID only when the
	 * entity's identifier comes from a ForeignGenerator tied to this property or to the primary
	 * key. Without a ForeignGenerator it becomes ONE_TO_ONE_WITHOUT_MAPS_ID, and any other
	 * ManyToOneType becomes MANY_TO_ONE.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		final AssociationType associationType = entityAttribute.getType();

		if (associationType instanceof ManyToOneType) {
			final ManyToOneType manyToOneType = (ManyToOneType) associationType;

			if (manyToOneType.isLogicalOneToOne()) {
				final IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}

				final ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
				// A ForeignGenerator bound to a different property, with a reference not to the
				// primary key, falls through to MANY_TO_ONE.
				if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
						manyToOneType.isReferenceToPrimaryKey()) {
					return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		} else if (associationType instanceof OneToOneType) {
			final OneToOneType oneToOneType = (OneToOneType) associationType;

			// A OneToOneType whose foreign key points to the parent is the side that does not hold
			// the foreign key column. Any other OneToOneType returns NOT_AVAILABLE.
			if (oneToOneType.isOneToOne() &&
					oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		// Owning one-to-many collections with no mappedBy, where a null or empty mappedBy both
		// count as absent.
		return collectionPersister.isOneToMany() &&
				!collectionPersister.isInverse() &&
				StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute,
								   ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		// To-one associations never count, because only collection types resolve to a collection
		// persister here.
		if(associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if(joinable instanceof AbstractCollectionPersister) {
				final AbstractCollectionPersister collectionPersister =
						(AbstractCollectionPersister) joinable;

				// A batch size of zero or less means batch fetching is off for this collection.
				if(collectionPersister.getBatchSize() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute,
									   ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if(associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if(joinable instanceof AbstractCollectionPersister) {
				final AbstractCollectionPersister collectionPersister =
						(AbstractCollectionPersister) joinable;

				if(collectionPersister.isSubselectLoadable()) {
					return true;
				}
			}
		}
		return false;
	}

	private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute,
																   CollectionPersister collectionPersister,
																   ScannerContext scannerContext) {
		// With no mappedBy the collection is taken as a many-to-many without further checks.
		// Otherwise the element entity's collections are searched for one whose mappedBy names
		// this attribute and which shares the same join table.
		final String mappedByProperty = collectionPersister.getMappedByProperty();
		if(mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}

		// The cast requires a persister with an element persister. Join-table entity collections
		// reach this method only through the isManyToMany branch above.
		final EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
		final EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

		for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
			if(otherSideAttribute.getType().isCollectionType()) {
				AssociationAttributeDefinition otherSideAssociationAttributeDefinition =(AssociationAttributeDefinition)otherSideAttribute;
				final CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition
						.toCollectionDefinition()
						.getCollectionPersister();

				if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
					// getTableName of each side's collection persister gives the table backing the
					// collection, here the join table. Matching names mean both sides map the same
					// link table.
					final String tableName = entityAttribute
							.getType()
							.getAssociatedJoinable(scannerContext.sessionFactory)
							.getTableName();
					final String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute)
							.getType()
							.getAssociatedJoinable(scannerContext.sessionFactory)
							.getTableName();
					if(tableName.equals(otherSideTableName)) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		// When no mirror collection matches, the JPA annotation on the attribute's field or getter
		// decides. OneToMany is checked before ManyToMany, and an attribute with neither defaults
		// to MANY_TO_MANY.
		final Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
		if(entityAttributeMember instanceof Field) {
			final Field entityAttributeField = (Field) entityAttributeMember;
			if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			} else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		} else if(entityAttributeMember instanceof Method) {
			final Method entityAttributeMethod = (Method) entityAttributeMember;
			if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			} else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		final EntityPersister entityPersister = entityAttribute.getSource();
		final EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();

		// The getter is found through the attribute's index in the source entity's metamodel. Its
		// member is a Field for field access or a Method for property access.
		final int entityAttributeIndex = entityPersister
				.getEntityMetamodel()
				.getPropertyIndex(entityAttribute.getName());

		final Getter entityAttributeGetter = entityTuplizer.getGetter(entityAttributeIndex);
		return entityAttributeGetter.getMember();
	}

	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass,
			Class thatEntityClass) {
		// Each flag is true when ReflectionUtils finds no method with that prefix on
		// thisEntityClass for thatEntityClass, so true means missing.
		return new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
	}

	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute,
											  ScannerContext scannerContext) {
		// The sample instance is null when the context could not create one, and a field is looked
		// up by the attribute name. In either failure case the method returns false, so no event
		// is sent.
		final Object entity = scannerContext.entity;
		if(entity != null) {
			final Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
			if(attributeField != null) {
				final Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
				// A null field value on a freshly created instance means the collection is not
				// initialized at declaration or in the constructor.
				if(attributeDefaultValue == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Holds which synchronization methods are missing for one class pair. It is valid only when
	 * both an add and a remove method were found.
	 */
	private final static class BidirectionalSynchronizationMethodStatus {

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

		boolean isValid() {
			return !addMethodMissing && !removeMethodMissing;
		}
	}

	/**
	 * Result of getManyToManyAssociationType: a real many-to-many, or a one-to-many that happens
	 * to use a join table.
	 */
	private static enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Result of getToOneAssociationType. NOT_AVAILABLE covers collections and to-one types that
	 * fit no other case.
	 */
	private static enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	private static final class ScannerContext {

		/**
		 * All fields are fixed at construction from the persister except the counters, which the
		 * association scans mutate during the entity's pass.
		 */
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
			// May be null when the mapped class cannot be created by reflection; only
			// isCollectionNullByDefault reads it.
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		/**
		 * Counts to-one associations that put a foreign key column on the entity's own table.
		 * Plain one-to-ones with a shared key through the foreign generator are not counted.
		 */
		static class AssociationInfo {

			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				// True once either counter is above zero, for example one many-to-one and nothing
				// else.
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}

	/**
	 * Returns a fixed constant; every instance of this scanner reports the same value.
	 */
	@Override
	public final int getSignature() {
		return 2137312637;
	}
}
