/*
 * Walks every entity persister of a Hibernate 4.2 session factory and reports mapping choices as
 * events through the inherited sender. The events cover inheritance strategy, natural-id caching,
 * identifier generators, enum and LOB attributes, versions, fetching and associations. scan builds
 * one ScannerContext per entity and hands each check to the inherited executor as an Action. The
 * per-entity state these checks share lives in ScannerContext: the persister, metamodel, mapped
 * class, a freshly built entity instance and counters of to-one associations. The counters are
 * filled while association attributes are scanned and read afterwards by postScanEntity, so that
 * step relies on the attribute actions having completed before it runs.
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

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.engine.spi.CascadingAction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.AbstractPostInsertGenerator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.MultipleHiLoPerTableGenerator;
import org.hibernate.id.TableHiLoGenerator;
import org.hibernate.id.enhanced.Optimizer;
import org.hibernate.id.enhanced.OptimizerFactory;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.tuple.IdentifierProperty;
import org.hibernate.tuple.StandardProperty;
import org.hibernate.tuple.component.ComponentTuplizer;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.EntityTuplizer;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.ArrayType;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BagType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.CustomType;
import org.hibernate.type.EntityType;
import org.hibernate.type.EnumType;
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
 * <code>Hibernate42MappingScanner</code> - The scanner for the mapping rules
 */
public final class Hibernate42MappingScanner extends AbstractHibernate42Scanner {

	public Hibernate42MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	@Override
	public final int getSignature() {
		return -173352958;
	}

	/**
	 * Visits the persisters in the iteration order of the map returned by getEntityPersisters. For
	 * each one it runs the inheritance, cache and identifier checks once, then checks every
	 * attribute, and finally runs the SQL Server post-check. The running propertyIndex tracks each
	 * attribute's position within getProperties so it can be compared with the version index.
	 */
	@Override
	public final void scan() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getEntityPersisters().entrySet()) {
					ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
					scanEntityInheritance(scannerContext);
					scanEntityCache(scannerContext);
					scanEntityIdentifier(scannerContext);
					StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
					int propertyIndex = 0;
					for (StandardProperty entityAttribute : entityAttributes) {
						scanEntityAttribute(entityAttribute, scannerContext);
						// The persister reports the version as a position within the property
						// array, so only the attribute at exactly that position gets the version
						// checks. An index that matches no position, such as a negative one, means
						// no attribute gets them.
						if (scannerContext.entityPersister.getVersionProperty() == propertyIndex) {
							scanVersionProperty(entityAttribute, scannerContext);
						}
						propertyIndex++;
					}
					// Placed after the attribute loop because it reads the to-one counters that
					// the association checks increment.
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

				// Table-per-class persisters are reported only when the persister says it spans
				// multiple tables.
				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister =
							(UnionSubclassEntityPersister) entityPersister;
					if (unionSubclassEntityPersister.isMultiTable()) {
						sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
					}
				} else if (entityPersister instanceof SingleTableEntityPersister) {
					SingleTableEntityPersister singleTableEntityPersister =
							(SingleTableEntityPersister) entityPersister;
					// Only the root of a single-table hierarchy is checked. Subclasses share the
					// root's discriminator, so the string discriminator is reported once per
					// hierarchy rather than once per subclass.
					if (singleTableEntityPersister.getRootEntityName()
							.equals(singleTableEntityPersister.getEntityName())) {
						if (singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
							sendEvent(
									scannerContext,
									new StringDiscriminatorTypeEvent(scannerContext.entityClass)
							);
						}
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
				// Reports entities that declare a natural identifier but have no natural-id cache;
				// entities without a natural id send nothing.
				if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
					sendEvent(scannerContext, new NaturalIdCacheEvent(scannerContext.entityClass));
				}
			}
		});
	}

	/**
	 * Dispatch happens directly here, not inside an Action. A
	 * CompositeNestedGeneratedValueGenerator gets per-part handling. Any other generator,
	 * including a null one, goes to scanBasicIdentifierGenerator, where a null generator matches
	 * no branch and only the primitive check runs.
	 */
	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		EntityPersister entityPersister = scannerContext.entityPersister;
		final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator(
					(CompositeNestedGeneratedValueGenerator) identifierGenerator,
					scannerContext
			);
		} else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	/**
	 * identifierPropertyName is passed in rather than read from the persister because the
	 * composite path calls this method once per sub-generator, with the injector's method name. A
	 * generator that matches none of the branches sends no generator event but still goes through
	 * the primitive-identifier check at the end.
	 */
	private void scanBasicIdentifierGenerator(
			final IdentifierGenerator identifierGenerator,
			final String identifierPropertyName,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// IdentityGenerator is a subclass of AbstractPostInsertGenerator, so it is tested
				// inside that branch. Every other post-insert generator gets the generic
				// PostInsertGeneratorEvent.
				if (identifierGenerator instanceof AbstractPostInsertGenerator) {
					if (identifierGenerator instanceof IdentityGenerator) {
						sendEvent(
								scannerContext,
								new IdentityGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName(),
										dialect.supportsSequences()
								)
						);
					} else {
						sendEvent(
								scannerContext,
								new PostInsertGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName()
								)
						);
					}
				} else if (identifierGenerator instanceof SequenceStyleGenerator) {
					// A SequenceStyleGenerator on a dialect without sequences falls back to a
					// table, so it is reported as a table generator with sequence support false.
					// When the dialect has sequences, this step sends nothing.
					if (!dialect.supportsSequences()) {
						sendEvent(
								scannerContext,
								new TableGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										false
								)
						);
					}

					// The optimizer is inspected for both the sequence-style and the enhanced
					// table generators, because either one may be configured with a hi/lo
					// optimizer.
					Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				} else if (identifierGenerator instanceof TableGenerator) {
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
				} else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator ||
						identifierGenerator instanceof TableHiLoGenerator) {
					// signal TableGeneratorEvent
					sendEvent(
							scannerContext,
							new TableGeneratorEvent(
									scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences()
							)
					);
					// signal HiLoOptimizerEvent
					sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(
									scannerContext.entityClass,
									scannerContext.entityPersister.getIdentifierPropertyName()
							)
					);
				} else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
					// TableHiLoGenerator extends this legacy TableGenerator, which is why the
					// hi/lo branch above must be tested first. If the order were swapped, hi/lo
					// tables would get only the table event and never the HiLoOptimizerEvent.
					sendEvent(
							scannerContext,
							new TableGeneratorEvent(
									scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences()
							)
					);
				}

				// Runs for every generator kind, and again for each sub-generator of a composite
				// identifier, because this method is reused there. It inspects the entity's
				// identifier getter, not the generator. A null getter skips the check. Example: a
				// long id yields PrimitiveIdentifierEvent carrying long.class, while a Long id
				// yields nothing.
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				Getter identifierGetter = entityTuplizer.getIdentifierGetter();
				if (identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();
					if (identifierClass.isPrimitive()) {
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
	 * Composite identifiers are checked in two passes. First, each generated part is sent through
	 * scanBasicIdentifierGenerator. Then every property of the identifier component is checked for
	 * a primitive type.
	 */
	private void scanCompositeIdentifierGenerator(
			final CompositeNestedGeneratedValueGenerator identifierGenerator,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				// The generation plans sit in a private field that is read reflectively. A null
				// result skips the generator pass but not the primitive-type pass below.
				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
								ReflectionUtils.getFieldValueOrNull(
										identifierGenerator,
										"generationPlans"
								);

				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						IdentifierGenerator subGenerator = (IdentifierGenerator)
								ReflectionUtils.getFieldValueOrNull(
										generationPlan,
										"subGenerator"
								);
						// The injector's method name is what the events report as the property
						// name for this generated part, since a sub-generator has no identifier
						// property of its own.
						Setter injector = (Setter)
								ReflectionUtils.getFieldValueOrNull(
										generationPlan,
										"injector"
								);
						// A plan lacking either its sub-generator or its injector is skipped
						// without an event.
						if (subGenerator != null && injector != null) {
							scanBasicIdentifierGenerator(
									subGenerator,
									injector.getMethodName(),
									scannerContext
							);
						}
					}
				}

				// Starts from the identifier property's component type. An identifier mapper type
				// exposed by the tuplizer takes precedence when it is a component, so in that case
				// the mapper's properties are the ones checked.
				ComponentType componentType = null;
				IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
				if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
					componentType = (ComponentType) identifierProperty.getType();
				}
				if (entityTuplizer instanceof AbstractEntityTuplizer) {
					AbstractEntityTuplizer abstractEntityTupilizer = (AbstractEntityTuplizer) entityTuplizer;
					org.hibernate.type.Type identifierMapperType = abstractEntityTupilizer.getIdentifierMapperType();
					if (identifierMapperType instanceof ComponentType) {
						componentType = (ComponentType) identifierMapperType;
					}
				}

				if (componentType != null) {
					ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
					String[] componentProperties = componentType.getPropertyNames();
					for (String componentProperty : componentProperties) {
						// Each getter is fetched by the property's index within the component,
						// which keeps names and getters aligned. A null getter is skipped.
						int index = componentType.getPropertyIndex(componentProperty);
						Getter compositeIdentifierGetter = componentTuplizer.getGetter(index);
						if (compositeIdentifierGetter != null) {
							Class identifierClass = compositeIdentifierGetter.getReturnType();
							if (identifierClass.isPrimitive()) {
								sendEvent(
										scannerContext,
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

	private void scanEntitySequenceBasedIdentifier(
			final Optimizer identifierOptimizer,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Both the HiLoOptimizer and the legacy hi/lo algorithm optimizer count. Any other
				// optimizer, or a null one, sends nothing.
				if (identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer ||
						identifierOptimizer instanceof OptimizerFactory.LegacyHiLoAlgorithmOptimizer) {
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

	private void scanEntityAttribute(
			final StandardProperty entityAttribute,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// AssociationType covers both entity references and collections, so collection
				// attributes go down the association path. Every other type, components included,
				// takes the basic path.
				Type attributeType = entityAttribute.getType();
				if (attributeType instanceof AssociationType) {
					scanEntityBasedAssociationAttribute(entityAttribute, scannerContext);
				} else {
					scanEntityBasedBasicAttribute(entityAttribute, scannerContext);
				}
			}
		});
	}

	private void scanEntityBasedBasicAttribute(
			final StandardProperty entityAttribute,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type attributeType = entityAttribute.getType();
				// Enum attributes appear here as a CustomType wrapping Hibernate's EnumType user
				// type.
				if (attributeType instanceof CustomType) {
					CustomType customType = (CustomType) attributeType;
					UserType userType = customType.getUserType();
					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						int[] sqlTypes = enumType.sqlTypes();
						// The enum maps a single column, so its first SQL type decides. VARCHAR
						// means the enum is stored as a string and is reported; any other SQL type
						// sends nothing.
						if (Types.VARCHAR == sqlTypes[0]) {
							sendEvent(
									scannerContext,
									new EnumTypeStringEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
					}
				} else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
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
	 * isAssignableFrom also matches subclasses of the 2005 dialect, so SQL Server dialects derived
	 * from it are included. The event needs at least one counted many-to-one or one-to-one without
	 * MapsId, and the entity must not use dynamic update. Example: two many-to-one attributes and
	 * no dynamic update give an event with counts 2 and 0.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
			if (scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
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
	}

	/**
	 * Returns true for standard basic types whose SQL descriptor is BLOB, CLOB, NCLOB, VARBINARY
	 * or LONGNVARCHAR. Custom types and every other descriptor return false.
	 */
	private boolean isLobType(Type attributeType) {
		if (attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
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

	/**
	 * Checks run in a fixed order: eager fetching, then batch and subselect fetching, then the
	 * to-one classification. That classification either updates the SQL Server counters or, for
	 * collections, leads into the collection-specific checks.
	 */
	private void scanEntityBasedAssociationAttribute(
			final StandardProperty entityAttribute,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// JOIN fetch mode alone marks the attribute eager. For entity references the
				// type's private eager flag is read as well, and a target entity that is not lazy
				// also counts, because such a target cannot be represented by a proxy.
				boolean eagerFetching = (entityAttribute.getFetchMode() == FetchMode.JOIN);
				Type associationType = entityAttribute.getType();
				if (!eagerFetching && associationType instanceof EntityType) {
					EntityType entityType = (EntityType) associationType;
					eagerFetching = (Boolean) ReflectionUtils.getFieldValue(
							entityType,
							"eager"
					);
					// The joinable is resolved through the entity's session factory; only an
					// entity persister has a metamodel whose laziness can be consulted.
					Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
					if (joinable instanceof EntityPersister) {
						EntityPersister joinableEntityPersister = (EntityPersister) joinable;
						if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
							eagerFetching = true;
						}
					}
				}
				if (eagerFetching) {
					sendEvent(scannerContext, new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
				}

				// Both helpers return false for non-collection attributes, so these two events
				// apply to collections only.
				if (usesBatchFetch(entityAttribute, scannerContext)) {
					sendEvent(scannerContext, new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
				}
				if (usesSubSelectFetch(entityAttribute, scannerContext)) {
					sendEvent(scannerContext, new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
				}

				// Collections classify as NOT_AVAILABLE, which lets the chain fall through to the
				// collection branch. ONE_TO_ONE_WITH_MAPS_ID, and a non-collection NOT_AVAILABLE,
				// send nothing here.
				ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute, scannerContext.entityPersister);
				if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
					sendEvent(
							scannerContext,
							new OneToOneWithoutMapsIdEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);
					// This counter feeds postScanEntity's SQL Server check, along with the
					// many-to-one counter incremented below.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				} else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				} else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					// A parent-side one-to-one stays silent only when the entity is instrumented
					// for lazy loading and the type's private unwrapProxy flag is true. In every
					// other combination, both flags are placed in the event.
					boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
					boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(
							associationType,
							"unwrapProxy"
					);
					if (enhancedForLazyLoading && lazyToOneNoProxy) {
						//Everything is fine
					} else {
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
				} else if (entityAttribute.getType().isCollectionType()) {
					CollectionType collectionType = (CollectionType) entityAttribute.getType();
					// The persister is looked up by the collection's role, so the lookup assumes
					// one is registered for every collection attribute.
					CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(collectionType.getRole());

					if (collectionPersister.isExtraLazy()) {
						sendEvent(scannerContext,
								new ExtraLazyCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					}

					// Element collections of bags, lists and id-bags get the list event, and
					// arrays get the array event. Every element collection also gets the generic
					// event, so a List of strings yields two events and a Set yields one.
					if (isElementCollection(collectionPersister)) {
						if (isList(collectionPersister)) {
							sendEvent(scannerContext,
									new ElementCollectionListEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						} else if (isArray(collectionPersister)) {
							sendEvent(scannerContext,
									new ElementCollectionArrayEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
						sendEvent(scannerContext,
								new ElementCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					} else if (collectionPersister.getElementType() instanceof ManyToOneType) {
						// A non-inverse one-to-many persister maps an owning collection through a
						// join column. One-to-many mappings with a join table use a many-to-many
						// persister and are told apart below by their annotation.
						if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
							sendEvent(scannerContext,
									new UnidirectionalOneToManyEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						} else if (collectionPersister.isManyToMany()) {
							ManyToManyAssociationType manyToManyAssociationType =
									getManyToManyAssociationType(entityAttribute, collectionPersister);
							if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
								// A bag-typed many-to-many, meaning a list without an order
								// column, is reported.
								if (entityAttribute.getType() instanceof BagType) {
									sendEvent(scannerContext,
											new ManyToManyListEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}
								// Cascading DELETE on a many-to-many, as REMOVE or ALL produce, is
								// reported.
								if (entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
									sendEvent(
											scannerContext,
											new ManyToManyCascadeRemoveEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}

								// For the inverse side, the child class is searched first for add
								// and remove methods matched to the parent. The parent class is
								// then searched for methods matched to the child. The event fires
								// only when neither class has a complete pair, and its flags come
								// from the parent check. Example: Post has addTag but no removeTag
								// gives add false and remove true.
								if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
									Class parentEntityClass = scannerContext.entityClass;
									Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(
													childEntityClass,
													parentEntityClass
											);
									if (!bidirectionalSynchronizationMethodStatus.isValid()) {
										bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus(
														parentEntityClass,
														childEntityClass
												);
										if (!bidirectionalSynchronizationMethodStatus.isValid()) {
											sendEvent(scannerContext,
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
								// Join-table mappings annotated with OneToMany are reported as
								// unidirectional one-to-many.
								sendEvent(scannerContext,
										new UnidirectionalOneToManyJoinTableEvent(
												scannerContext.entityClass,
												entityAttribute.getName()
										)
								);
							}
						} else if (collectionPersister.isMutable()) {
							Class parentEntityClass = scannerContext.entityClass;
							Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
									getBidirectionalSynchronizationMethodStatus(
											parentEntityClass,
											childEntityClass
									);
							if (!bidirectionalSynchronizationMethodStatus.isValid()) {
								sendEvent(scannerContext,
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
					// Runs for every collection attribute, whether its elements are values or
					// entities.
					if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
						sendEvent(scannerContext,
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
	 * Decides by the JDBC type of the basic type's SQL descriptor. TIMESTAMP, INTEGER and BIGINT
	 * each get their own event; other SQL types, and version types that are not standard basic
	 * types, get none.
	 */
	private void scanVersionProperty(
			final StandardProperty versionProperty,
			final ScannerContext scannerContext
	) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type versionType = versionProperty.getType();
				if (versionType instanceof AbstractStandardBasicType) {
					AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
					SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
					int sqlType = sqlTypeDescriptor.getSqlType();
					if (Types.TIMESTAMP == sqlType) {
						sendEvent(scannerContext, new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName()));
					} else if (Types.INTEGER == sqlType) {
						sendEvent(scannerContext, new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
					} else if (Types.BIGINT == sqlType) {
						sendEvent(scannerContext, new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
					}
				}
			}
		});
	}

	/**
	 * Any element that is not an entity type, whether basic, embeddable or other, counts as an
	 * element collection.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bags and id-bags count as lists here, alongside indexed lists.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof BagType ||
				collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * ManyToOneType covers both many-to-one and the owning side of a one-to-one, which
	 * isLogicalOneToOne separates. A foreign generator naming this attribute, or a primary-key
	 * reference, means MapsId. A OneToOneType with a OneToOne annotation is split by mappedBy.
	 * Example: mappedBy "post" gives PARENT_SIDE_ONE_TO_ONE, while an empty mappedBy gives
	 * ONE_TO_ONE_WITH_MAPS_ID.
	 */
	private ToOneAssociationType getToOneAssociationType(
			StandardProperty entityAttribute,
			EntityPersister entityPersister
	) {
		AssociationType associationType = (AssociationType) entityAttribute.getType();
		if (associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;
			if (manyToOneType.isLogicalOneToOne()) {
				IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				} else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
					//If the ForeignGenerator 'property' attribute is the same as the entityAttribute
					//then the entity is using the @MapsId annotation to map the parent Foreign Key column as the identifier.
					if (foreignGenerator.getPropertyName().equals(entityAttribute.getName()) ||
							manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}
			// Also reached by a logical one-to-one whose foreign generator names another property
			// and which does not reference the primary key.
			return ToOneAssociationType.MANY_TO_ONE;
		} else if (associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;
			if (oneToOneType.isOneToOne()) {
				Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);
				OneToOne oneToOneAnnotation = null;
				if (entityAttributeMember instanceof Field) {
					Field entityAttributeField = (Field) entityAttributeMember;
					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				} else if (entityAttributeMember instanceof Method) {
					Method entityAttributeMethod = (Method) entityAttributeMember;
					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}
				// Without a OneToOne annotation on the field or getter, the method falls through
				// to NOT_AVAILABLE.
				if (oneToOneAnnotation != null) {
					return !oneToOneAnnotation.mappedBy().isEmpty() ?
							ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE :
							ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
	}

	/**
	 * Counts only when the collection persister's batch size is above 1; a size of 1 loads one
	 * collection per query.
	 */
	private boolean usesBatchFetch(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
		AssociationType associationType = (AssociationType)entityAttribute.getType();
		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
			if (joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if (collectionPersister.getBatchSize() > 1) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean usesSubSelectFetch(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
		AssociationType associationType = (AssociationType)entityAttribute.getType();
		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
			if (joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if (collectionPersister.isSubselectLoadable()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inverse collections are treated as many-to-many without further checks. Otherwise the
	 * annotation on the field or getter decides, and when neither annotation is present the result
	 * defaults to MANY_TO_MANY.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(
			StandardProperty entityAttribute,
			CollectionPersister collectionPersister
	) {
		if (collectionPersister.isInverse()) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}

		Member entityAttributeMember = getEntityAttributeMember(
				entityAttribute,
				collectionPersister.getOwnerEntityPersister()
		);
		if (entityAttributeMember instanceof Field) {
			Field entityAttributeField = (Field) entityAttributeMember;
			if (entityAttributeField.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			} else if (entityAttributeField.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		} else if (entityAttributeMember instanceof Method) {
			Method entityAttributeMethod = (Method) entityAttributeMember;
			if (entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			} else if (entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * Resolves the field or method behind the attribute through the getter at the attribute's
	 * metamodel index. Which of the two it returns follows the entity's access type.
	 */
	private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
		EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
		return entityTuplizer.getGetter(entityAttributeIndex).getMember();
	}

	/**
	 * Each flag is true when the helper finds no method on thisEntityClass with that prefix
	 * matched to thatEntityClass. A status is valid only when both methods exist.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass,
			Class thatEntityClass
	) {
		return new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix(
						thisEntityClass,
						"add",
						thatEntityClass
				).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix(
						thisEntityClass,
						"remove",
						thatEntityClass
				).isEmpty()
		);
	}

	/**
	 * Reports a collection whose field is null on a freshly constructed instance. With no
	 * instance, or no field carrying the attribute's name, the result is false.
	 */
	private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;
		if (entity != null) {
			Field attributeField = ReflectionUtils.getFieldOrNull(
					scannerContext.entityClass,
					entityAttribute.getName()
			);
			if(attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(
						entity,
						attributeField
				);
				if (attributeDefaultValue == null) {
					return true;
				}
			}
		}
		return false;
	}

	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Built once per entity persister in scan and passed to every check for that entity, so all of
	 * that entity's events read the same persister and class.
	 */
	private static final class ScannerContext {

		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		/**
		 * A null instance disables the null-collection check for the whole entity.
		 */
		private final Object entity;
		private final AssociationInfo associationInfo;

		private ScannerContext(EntityPersister entityPersister) {
			this.associationInfo = new AssociationInfo();
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		/**
		 * Counters incremented by scanEntityBasedAssociationAttribute and read by postScanEntity;
		 * they start at zero for each entity.
		 */
		static class AssociationInfo {

			private int manyToOneCount;

			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}

	}

	/**
	 * Records which bidirectional helper methods are absent from one class; valid means neither
	 * the add nor the remove method is missing.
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

		boolean isValid() {
			return !addMethodMissing && !removeMethodMissing;
		}
	}

	/**
	 * Entities mapped without a class report Map as their class, so the event's private entityName
	 * field is overwritten with the persister's entity name to tell such entities apart. Every
	 * event is then handed to the inherited sender.
	 */
	private void sendEvent(ScannerContext scannerContext, Event event) {
		if(event instanceof EntityMappingEvent) {
			EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
			if(entityMappingEvent.getEntityClass() == Map.class) {
				ReflectionUtils.setFieldValue(entityMappingEvent, "entityName", scannerContext.entityPersister.getEntityName());
			}
		}
		sender.send(event);
	}
}
