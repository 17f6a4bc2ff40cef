/*
 * Walks every entity persister in the Hibernate session factory's metamodel and reports mapping
 * choices by sending events: inheritance strategy, natural-id caching, identifier generators and
 * primitive id types, enum and LOB columns, version column types, and association fetching and
 * shape. For each entity, scan builds a ScannerContext and then calls the inheritance, cache and
 * identifier checks, one attribute check per non-identifier property, and finally postScanEntity.
 * Each check body is wrapped in an Action handed to the inherited executor, and findings go out
 * through the inherited sender. The inherited dialect decides the sequence-related and SQL Server
 * outcomes. The per-entity ScannerContext is the only state the checks share: association checks
 * add to its AssociationInfo counters, and postScanEntity reads them.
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
import javax.persistence.OneToOne;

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
 * <p>
 * Hibernate mapping scanner implementation for Hibernate 5.3.
 * </p>
 * 
 * @see AbstractHibernate53Scanner
 */
public final class Hibernate53MappingScanner extends AbstractHibernate53Scanner {
	public Hibernate53MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	@Override
	public final int getSignature() {
		return 2137312637;
	}

	@Override
	public final void scan() {
		// The whole sweep over entities is itself one Action, and each per-entity check below
		// submits its own nested Action to the same executor.
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Iterates the persister map by entry but uses only the value; the entity-name key
				// plays no part in any check.
				for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters().entrySet()) {

					// A new context for each entity, so the association counters start at zero for
					// every entity and never carry over from the previous one.
					ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

					scanEntityInheritance(scannerContext);
					scanEntityCache(scannerContext);
					scanEntityIdentifier(scannerContext);

					// getProperties holds the non-identifier attributes only, since the identifier
					// was handled just above; scanEntityAttribute routes each one by its runtime
					// kind.
					NonIdentifierAttribute entityAttributes[] = scannerContext.entityMetamodel.getProperties();
					for (NonIdentifierAttribute entityAttribute : entityAttributes) {
						scanEntityAttribute(entityAttribute, scannerContext);
					}

					// Called after the attribute loop because it reads the many-to-one and
					// one-to-one counters that the association scans of this same context
					// increment.
					postScanEntity(scannerContext);
				}
			}
		});
	}

	/**
	 * Reports TABLE_PER_CLASS inheritance when a union-subclass persister spans several tables,
	 * and a String-typed discriminator for single-table hierarchies.
	 */
	private void scanEntityInheritance(ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;

				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
					if (unionSubclassEntityPersister.isMultiTable()) {
						sender.send(
							new TablePerClassInheritanceEvent(
								scannerContext.entityClass
							)
						);
					}
				} else if (entityPersister instanceof SingleTableEntityPersister) {
					SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
					// Only the hierarchy root passes this test, so a single-table hierarchy with
					// one root and two subclasses yields one StringDiscriminatorTypeEvent rather
					// than three; a null discriminator type fails the instanceof below and sends
					// nothing.
					if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
						if (singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
							sender.send(
								new StringDiscriminatorTypeEvent(
									scannerContext.entityClass
								)
							);
						}
					}
				}
			}
		});
	}

	private void scanEntityCache(ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;
				// Fires only when the entity declares a natural id but has no natural-id cache;
				// entities without a natural id are never reported here.
				if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
					sender.send(
						new NaturalIdCacheEvent(
							scannerContext.entityClass
						)
					);
				}
			}
		});
	}

	/**
	 * Not wrapped in an Action itself: it only dispatches, and whichever method it calls submits
	 * its own Action. Composite identifiers go through the nested generator's plans; every other
	 * generator goes through the basic path with the entity's identifier property name.
	 */
	private void scanEntityIdentifier(ScannerContext scannerContext) {
		EntityPersister entityPersister = scannerContext.entityPersister;
		IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
		} else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	private void scanBasicIdentifierGenerator(IdentifierGenerator identifierGenerator, String identifierPropertyName, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Post-insert generators obtain the id from the database after the INSERT. The
				// identity case is split out so its event can also carry whether the dialect
				// supports sequences.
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
					// A sequence-style generator on a dialect without sequences is reported as a
					// table generator, with the sequence flag false. Its optimizer is checked
					// whether or not this event is sent.
					if (!dialect.supportsSequences()) {
						sender.send(
							new TableGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								false
							)
						);
					}
					Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				} else if (identifierGenerator instanceof TableGenerator) {
					// An explicit table generator is always reported, and the flag says whether
					// sequences were available on this dialect.
					sender.send(
						new TableGeneratorEvent(
							scannerContext.entityClass,
							identifierPropertyName,
							dialect.supportsSequences()
						)
					);
					Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				}

				// The primitive-id check runs after whichever generator branch matched, including
				// none, and is skipped when the tuplizer exposes no identifier getter.
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				Getter identifierGetter = entityTuplizer.getIdentifierGetter();
				if (identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();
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

	/**
	 * Handles composite identifiers in two passes. First, each generation plan's sub-generator is
	 * scanned like a basic generator, under the name returned by its injector's getMethodName.
	 * Then every property of the id component is checked for a primitive Java type.
	 */
	private void scanCompositeIdentifierGenerator(CompositeNestedGeneratedValueGenerator identifierGenerator, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				
				//noinspection unchecked
				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) 
					ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
				
				// generationPlans, subGenerator and injector are read reflectively by field name;
				// when any of them comes back null, that part is skipped instead of failing.
				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
						Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");
						if (subGenerator != null && injector != null) {
							scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
						}
					}
				}
				
				// The component type comes from the identifier property's type. It is replaced by
				// the tuplizer's identifier mapper type when that is a component, so with an id
				// mapper the mapper's properties are the ones inspected.
				ComponentType componentType = null;
				
				IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

				if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
					componentType = (ComponentType) identifierProperty.getType();
				}
				
				if (entityTuplizer instanceof AbstractEntityTuplizer) {
					AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
					Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
					if (identifierMapperType instanceof ComponentType) {
						componentType = (ComponentType) identifierMapperType;
					}
				}
				
				// When neither source yields a component type, no primitive check is made for this
				// entity.
				if (componentType != null) {
					ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
					String componentProperties[] = componentType.getPropertyNames();
					for (String componentProperty : componentProperties) {
						// Each property name is turned back into its index because the component
						// tuplizer's getters are looked up by position.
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

	/**
	 * Called from the sequence-style and table branches with their optimizer. Only the hi/lo
	 * optimizer and its legacy variant are reported; any other optimizer, or null, fails both
	 * instanceof tests.
	 */
	private void scanEntitySequenceBasedIdentifier(Optimizer identifierOptimizer, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if (identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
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

	/**
	 * Association attributes are tested first, then basic attributes, then version properties; an
	 * attribute of any other kind produces no event.
	 */
	private void scanEntityAttribute(NonIdentifierAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if (entityAttribute instanceof EntityBasedAssociationAttribute) {
					scanEntityBasedAssociationAttribute((EntityBasedAssociationAttribute) entityAttribute, scannerContext);
				} else if (entityAttribute instanceof EntityBasedBasicAttribute) {
					scanEntityBasedBasicAttribute((EntityBasedBasicAttribute) entityAttribute, scannerContext);
				} else if (entityAttribute instanceof VersionProperty) {
					scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
				}
			}
		});
	}

	private void scanEntityBasedBasicAttribute(EntityBasedBasicAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type attributeType = entityAttribute.getType();
				if (attributeType instanceof CustomType) {
					UserType userType = ((CustomType) attributeType).getUserType();
					// Only an EnumType whose first SQL type code equals Types.VARCHAR is reported;
					// any other code, such as a numeric one, sends nothing.
					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						int sqlTypes[] = enumType.sqlTypes();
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
					// Reached only for a LOB-like column that is loaded eagerly. The event carries
					// whether the column is updatable and whether the entity uses dynamic update,
					// because without dynamic update every updatable column is written on each
					// UPDATE.
					boolean updatable = entityAttribute.isUpdateable();
					boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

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

	/**
	 * Sends a SQL Server foreign-key locking event when three things hold: the dialect is
	 * SQLServer2005Dialect or a subclass, this entity counted at least one many-to-one or
	 * one-to-one without MapsId, and dynamic update is off. Example: two many-to-one attributes
	 * and one such one-to-one give counts 2 and 1 in the event. Zero of both sends nothing.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		// isAssignableFrom accepts the 2005 dialect class itself and every dialect class that
		// extends it.
		if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) && 
			scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() && 
			!scannerContext.entityMetamodel.isDynamicUpdate()
		) {
			sender.send(
				new SqlServerForeignKeyLockingEvent(
					scannerContext.entityClass,
					scannerContext.associationInfo.manyToOneCount,
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount
				)
			);
		}
	}

	/**
	 * Classifies a type by its SQL type descriptor. Only standard basic types can qualify, so
	 * custom types always return false. VARBINARY and LONGNVARCHAR descriptors count alongside
	 * BLOB, CLOB and NCLOB.
	 */
	private boolean isLobType(Type attributeType) {
		if (attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

			return sqlTypeDescriptor instanceof BlobTypeDescriptor
					|| sqlTypeDescriptor instanceof ClobTypeDescriptor
					|| sqlTypeDescriptor instanceof NClobTypeDescriptor
					|| sqlTypeDescriptor instanceof VarbinaryTypeDescriptor
					|| sqlTypeDescriptor instanceof LongNVarcharTypeDescriptor;
		}
		return false;
	}

	private void scanEntityBasedAssociationAttribute(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Eager starts true for JOIN fetch mode. For an entity-typed (to-one) association
				// it can also become true through the type's eager field, or through a target
				// entity that is not lazy.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				AssociationType associationType = entityAttribute.getType();

				if (!eagerFetching && associationType instanceof EntityType) {
					EntityType entityType = (EntityType) associationType;
					// Read reflectively from the EntityType's field named eager and unboxed; this
					// overwrites the false value from the fetch-mode test.
					eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

					Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
					if (joinable instanceof EntityPersister) {
						EntityPersister joinableEntityPersister = (EntityPersister) joinable;
						// A target entity mapped as non-lazy cannot be proxied, so the association
						// loads eagerly even when lazy fetching was requested.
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

				// The batch and subselect checks are independent of each other and of eager
				// fetching, so one collection can trigger both events; both return false for
				// to-one attributes.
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

				// The to-one classification picks the first matching branch below. Attributes
				// classified as ONE_TO_ONE_WITH_MAPS_ID match no branch; NOT_AVAILABLE attributes
				// fall through to the collection test.
				ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

				if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
					sender.send(
						new OneToOneWithoutMapsIdEvent(
							scannerContext.entityClass,
							entityAttribute.getName()
						)
					);
					// This counter and the many-to-one one below feed postScanEntity's SQL Server
					// check for this entity.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				} else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				} else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
					// Read reflectively from the association type's unwrapProxy field and unboxed.
					boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

					// Reported unless the entity is instrumented and unwrapProxy is set. Both
					// flags travel in the event, so a receiver can tell which condition was
					// missing.
					if(!enhancedForLazyLoading || !lazyToOneNoProxy) {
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
					// The collection persister drives every check below. The extra-lazy event is
					// independent of the element kind.
					CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();
					if (collectionPersister.isExtraLazy()) {
						sender.send(
							new ExtraLazyCollectionEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
							)
						);
					}

					// Any collection whose element is not an entity counts, so basic and
					// embeddable elements both land here. List-like and array collections send
					// their specific event first and then the general ElementCollectionEvent, so a
					// List attribute yields two events.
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
						// Entity elements of a collection are typed as ManyToOneType. An owning
						// one-to-many with no mappedBy is reported as unidirectional with a join
						// column and gets no synchronization check.
						if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
							sender.send(
								new UnidirectionalOneToManyEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
								)
							);
						} else if (collectionPersister.isManyToMany()) {
							// Join-table collections split into true many-to-many and
							// unidirectional one-to-many, as decided by
							// getManyToManyAssociationType.
							ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);
							if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
								// A bag is a list-like collection without an index column.
								if (entityAttribute.getType() instanceof BagType) {
									sender.send(
										new ManyToManyListEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
										)
									);
								}
								// Checked against the DELETE cascading action, so any cascade
								// style that includes remove triggers the event.
								if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
									sender.send(
										new ManyToManyCascadeRemoveEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
										)
									);
								}

								// Only an inverse, mutable side is checked for helpers. The child
								// class is searched first, using the parent class as the other
								// type. If that fails, the parent is searched using the child
								// class. The event fires only when both searches fail, and its
								// missing flags come from the parent-side search.
								if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
									Class parentEntityClass = scannerContext.entityClass;
									Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
										childEntityClass, parentEntityClass
									);
									if (!bidirectionalSynchronizationMethodStatus.isValid()) {
										bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
											parentEntityClass, childEntityClass
										);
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
								// A join-table collection classified as one-to-many is reported as
								// unidirectional with a join table, with no cascade or helper
								// checks.
								sender.send(
									new UnidirectionalOneToManyJoinTableEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
									)
								);
							}
						} else if (collectionPersister.isMutable()) {
							// Reached for a mutable entity collection that is neither
							// unidirectional with a join column nor many-to-many. Only the parent
							// class is searched for add and remove helpers involving the child
							// class.
							Class parentEntityClass = scannerContext.entityClass;
							Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
								parentEntityClass, childEntityClass
							);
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

					// Runs for every collection attribute, whatever the element kind or
					// classification above.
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

	/**
	 * TIMESTAMP, INTEGER and BIGINT versions each get their own event. Any other SQL type code, or
	 * a version type that is not a standard basic type, sends nothing.
	 */
	private void scanVersionProperty(VersionProperty versionProperty, ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type versionType = versionProperty.getType();
				if (versionType instanceof AbstractStandardBasicType) {
					AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
					SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
					int sqlType = sqlTypeDescriptor.getSqlType();
					if (Types.TIMESTAMP == sqlType) {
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

	/**
	 * Element collection here means only that the element type is not an entity; the collection
	 * may still be a set, list, map or array.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bags, indexed lists and identifier bags all count as list-like.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof BagType || collectionType instanceof ListType || collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * A ManyToOneType flagged as logical one-to-one is a one-to-one on the foreign-key side. It is
	 * ONE_TO_ONE_WITH_MAPS_ID only when the owning entity's id generator is a ForeignGenerator and
	 * either that generator's property equals this association's property or the association
	 * references the primary key. Without a ForeignGenerator it is ONE_TO_ONE_WITHOUT_MAPS_ID.
	 * With a ForeignGenerator that matches neither condition, it falls through to MANY_TO_ONE.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();
		if (associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;
			if (manyToOneType.isLogicalOneToOne()) {
				IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				} else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
					if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName())
							|| manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		} else if (associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;
			// A OneToOneType with TO_PARENT foreign-key direction is PARENT_SIDE_ONE_TO_ONE only
			// if the OneToOne annotation on its field or getter method has a non-empty mappedBy.
			// Without the annotation it falls through to NOT_AVAILABLE.
			if (oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
				OneToOne oneToOneAnnotation = null;
				if (entityAttributeMember instanceof Field) {
					Field entityAttributeField = (Field) entityAttributeMember;
					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				} else if (entityAttributeMember instanceof Method) {
					Method entityAttributeMethod = (Method) entityAttributeMember;
					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}
				if (oneToOneAnnotation != null && !oneToOneAnnotation.mappedBy().isEmpty()) {
					return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
				}
			}
		}
		// Collections, owning-side one-to-ones and unannotated one-to-ones all end here.
		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * Owning (non-inverse) one-to-many with no mappedBy property; a null and an empty value both
	 * count as absent.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() && !collectionPersister.isInverse() &&
				StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	/**
	 * Any batch size above zero on the associated collection persister counts as batch fetching.
	 */
	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if(associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
			if (joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				if (collectionPersister.getBatchSize() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the associated collection persister is loadable by subselect; non-collection
	 * attributes always return false.
	 */
	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if(associationType.isCollectionType()) {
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
	 * Decides whether a join-table collection is a true many-to-many or a unidirectional
	 * one-to-many. A null mappedBy returns MANY_TO_MANY at once. Otherwise, the element entity's
	 * collection attributes are searched for one whose mappedBy names this attribute and whose
	 * joinable table equals this one's, which also means MANY_TO_MANY. Failing that, the OneToMany
	 * or ManyToMany annotation on the attribute's member decides, and MANY_TO_MANY is the default.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(
		EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {

		String mappedByProperty = collectionPersister.getMappedByProperty();

		if (mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}

		// The element persister is the entity on the other end of the join table, whose attributes
		// are searched below.
		EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
		EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

		for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
			if (otherSideAttribute.getType().isCollectionType()) {
				AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition) otherSideAttribute;
				CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();

				if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
					// Both ends must resolve to the same joinable table to count as the two sides
					// of one many-to-many.
					String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
					String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
					if (tableName.equals(otherSideTableName)) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		// OneToMany is tested before ManyToMany, so a member carrying both annotations is treated
		// as a one-to-many.
		Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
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
	 * Finds the Java field or method behind the attribute's getter. It looks up the attribute's
	 * name in the owning entity's metamodel and fetches the getter at that index, so annotations
	 * can be read from the member.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = entityAttribute.getSource();
		EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
		return entityTuplizer.getGetter(entityAttributeIndex).getMember();
	}

	/**
	 * Each flag is true when the lookup for its prefix, add or remove, returns an empty list for
	 * this class and the other class.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
		Class thisEntityClass, Class thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
			ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
			ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
	}

	/**
	 * Returns true only when three things hold: the context holds an instance, a field with the
	 * attribute's name is found on the entity class, and that field reads as null right after
	 * construction. An entity that could not be instantiated, or an attribute whose field has
	 * another name, yields false.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;
		
		if (entity != null) {
			Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
			if (attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
				if (attributeDefaultValue == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Outcome of getManyToManyAssociationType for collections whose entity elements use a join
	 * table.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Classification from getToOneAssociationType. Only the one-to-one-without-MapsId, many-to-one
	 * and parent-side cases lead to action in the association scan.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Per-entity state shared by every check of one entity; the persister-derived values are read
	 * once in the constructor.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		/**
		 * Null when newInstanceOrNull gives no instance; used only by the null-collection check.
		 */
		private final Object entity;
		/**
		 * Mutable counters filled during the association scans and read by postScanEntity.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(EntityPersister entityPersister) {
			sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			entityMetamodel = entityPersister.getEntityMetamodel();
			entityClass = entityPersister.getMappedClass();
			// Creates one instance per entity so that field initializers can be inspected for the
			// default value of collection fields.
			entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		/**
		 * Counts the to-one associations of one entity that the SQL Server locking check
		 * considers.
		 */
		static class AssociationInfo {
			private int manyToOneCount;

			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				// True as soon as either counter is positive; with both at zero, postScanEntity
				// sends nothing.
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}

	/**
	 * Result of one helper-method search: which of the add and remove methods were not found.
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
		 * Valid only when both add and remove methods were found; a single missing one makes it
		 * invalid.
		 */
		boolean isValid() {
			return !addMethodMissing && !removeMethodMissing;
		}
	}
}
