/*
 * Walks every entity persister of the session factory and looks at its inheritance strategy,
 * natural-id caching, identifier generation, basic and version attributes, and associations,
 * sending a mapping event for each mapping pattern it matches. scan builds one ScannerContext per
 * persister and then calls the per-aspect scanners in a fixed order; most of them wrap their
 * checks in an Action handed to the inherited executor. The ScannerContext carries the persister,
 * its metamodel, its mapped class, a sample instance and association counters. The association
 * scan increments those counters and postScanEntity reads them afterwards. Every event passes
 * through sendEvent, which fills in the entity name for Map-mapped entities before handing the
 * event to the sender.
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
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.AbstractPostInsertGenerator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.MultipleHiLoPerTableGenerator;
import org.hibernate.id.TableHiLoGenerator;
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
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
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
 * Relies on executor, dialect, sender and getSessionFactory inherited from
 * AbstractHibernate43Scanner; holds no state of its own beyond what each ScannerContext carries.
 */
public final class Hibernate43MappingScanner extends AbstractHibernate43Scanner {
	/**
	 * Constructor
	 *
	 * @param context configuration context
	 */
	public Hibernate43MappingScanner(ConfigContext context) {
		super( context );
	}

	/**
	 * Runs the whole scan as one Action; the per-entity steps below submit further Actions to the
	 * same executor.
	 */
	@Override
	public final void scan() {
		executor.execute( new Action() {
			@Override
			public void execute() {
				// Each map entry pairs an entity name with its persister, so every mapped entity,
				// including each subclass in a hierarchy, is visited once.
				for ( Map.Entry<String, EntityPersister> entityPersisterMapEntry :
						getSessionFactory()
								.getEntityPersisters()
								.entrySet()
				) {
					// A fresh context per entity keeps the to-one counters and the sample instance
					// from leaking between entities.
					final ScannerContext scannerContext =  new ScannerContext(
							entityPersisterMapEntry.getValue()
					);

					scanEntityInheritance( scannerContext );
					scanEntityCache( scannerContext );
					scanEntityIdentifier( scannerContext );

					// The identifier is not among these properties; it is handled separately by
					// scanEntityIdentifier above.
					final NonIdentifierAttribute[] entityAttributes =
							scannerContext.entityMetamodel.getProperties();

					for ( NonIdentifierAttribute entityAttribute : entityAttributes ) {
						scanEntityAttribute( entityAttribute, scannerContext );
					}

					// Must come after the attribute loop, because it reads the many-to-one and
					// one-to-one counters that the association scans increment.
					postScanEntity( scannerContext );
				}
			}
		} );
	}

	private void scanEntityInheritance(
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				final EntityPersister entityPersister = scannerContext.entityPersister;

				// A union-subclass persister backs table-per-class inheritance; the event is sent
				// only when isMultiTable reports that the hierarchy spans several tables.
				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

					if (unionSubclassEntityPersister.isMultiTable()) {
						sendEvent(
								scannerContext,
								new TablePerClassInheritanceEvent( scannerContext.entityClass )
						);
					}
				}
				else if (entityPersister instanceof SingleTableEntityPersister) {
					final SingleTableEntityPersister singleTableEntityPersister =
							(SingleTableEntityPersister) entityPersister;

					// Only the root of a single-table hierarchy is checked, so subclasses sharing
					// the root's table and discriminator do not repeat the event; it fires when
					// the discriminator is mapped as a string type.
					if ( singleTableEntityPersister.getRootEntityName().equals(
							singleTableEntityPersister.getEntityName() )
							&&
							singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
						sendEvent(
								scannerContext,
								new StringDiscriminatorTypeEvent( scannerContext.entityClass )
						);
					}
				}
			}
		});
	}

	private void scanEntityCache(
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				final EntityPersister entityPersister = scannerContext.entityPersister;

				// Fires for entities that declare a natural identifier but have no natural-id
				// cache configured; entities without a natural id are skipped.
				if (entityPersister.hasNaturalIdentifier()
					&& !entityPersister.hasNaturalIdCache()) {

					sendEvent(
							scannerContext,
							new NaturalIdCacheEvent( scannerContext.entityClass )
					);
				}
			}
		});
	}

	/**
	 * Not wrapped in an Action itself; it only picks the composite or the basic path, and each of
	 * those submits its own Action.
	 */
	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		final EntityPersister entityPersister = scannerContext.entityPersister;
		final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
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

	private void scanBasicIdentifierGenerator(
			final IdentifierGenerator identifierGenerator,
			final String identifierPropertyName,
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			public void execute() {
				// Post-insert generators get the id from the database after the INSERT;
				// IdentityGenerator gets its own event, which also records whether the dialect
				// could offer sequences instead, and any other post-insert generator gets the
				// generic event with its class name.
				if ( identifierGenerator instanceof AbstractPostInsertGenerator ) {
					if (identifierGenerator instanceof IdentityGenerator) {
						sendEvent(
								scannerContext,
								new IdentityGeneratorEvent( scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName(),
										dialect.supportsSequences()
								)
						);
					}
					else {
						sendEvent(
								scannerContext,
								new PostInsertGeneratorEvent( scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName()
								)
						);
					}
				}
				else if (identifierGenerator instanceof SequenceStyleGenerator) {
					final SequenceStyleGenerator sequenceStyleGenerator =
							(SequenceStyleGenerator) identifierGenerator;

					// When the dialect has no sequences, a SequenceStyleGenerator falls back to a
					// table structure, so a table-generator event is sent with the
					// sequence-support flag fixed at false.
					if (!dialect.supportsSequences()) {
						sendEvent(
								scannerContext,
								new TableGeneratorEvent( scannerContext.entityClass,
										identifierPropertyName, false
								)
						);
					}

					// The optimizer check is shared with the enhanced TableGenerator branch below;
					// only hi/lo style optimizers produce an event there.
					final Optimizer identifierOptimizer = sequenceStyleGenerator.getOptimizer();
					scanEntitySequenceBasedIdentifier(
							identifierOptimizer,
							scannerContext
					);
				}
				else if (identifierGenerator instanceof TableGenerator) {
					sendEvent(
							scannerContext,
							new TableGeneratorEvent( scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences() )
					);

					final TableGenerator tableGenerator =
							(TableGenerator) identifierGenerator;
					final Optimizer identifierOptimizer = tableGenerator.getOptimizer();

					scanEntitySequenceBasedIdentifier(
							identifierOptimizer,
							scannerContext
					);
				}
				else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator
						|| identifierGenerator instanceof TableHiLoGenerator) {
					sendEvent(
							scannerContext,
							new TableGeneratorEvent( scannerContext.entityClass,
									identifierPropertyName, dialect.supportsSequences() )
					);
					sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(scannerContext.entityClass,
									scannerContext.entityPersister.getIdentifierPropertyName())
					);
				}
				else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
					sendEvent(
							scannerContext,
							new TableGeneratorEvent(scannerContext.entityClass,
									identifierPropertyName,
									dialect.supportsSequences())
					);
				}

				// The primitive-identifier check runs after whichever generator branch matched,
				// including when none did.
				final EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				final Getter identifierGetter = entityTuplizer.getIdentifierGetter();

				// A null identifier getter skips the check, so entities without one send no
				// primitive-identifier event from here.
				if (identifierGetter != null) {
					final Class identifierClass = identifierGetter.getReturnType();

					if (identifierClass.isPrimitive()) {
						sendEvent(
								scannerContext,
								new PrimitiveIdentifierEvent(scannerContext.entityClass,
										scannerContext.entityPersister.getIdentifierPropertyName(),
										identifierClass)
						);
					}
				}
			}
		} );
	}

	private void scanCompositeIdentifierGenerator(
			final CompositeNestedGeneratedValueGenerator identifierGenerator,
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			public void execute() {
				final EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				// generationPlans is a private field read reflectively; getFieldValueOrNull yields
				// null when it cannot be read, and then sub-generator scanning is skipped.
				final List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
								identifierGenerator,
								"generationPlans"
						);

				if(generationPlans != null) {
					for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						final IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
							generationPlan,
							"subGenerator"
						);

						final Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
								generationPlan,
								"injector"
						);

						// Plans missing either part are skipped. The injector's method name serves
						// as the property name, so each sub-generator goes through the same checks
						// as a simple identifier.
						if(subGenerator != null && injector != null) {
							scanBasicIdentifierGenerator(
									subGenerator,
									injector.getMethodName(),
									scannerContext
							);
						}
					}
				}

				// The component type is first taken from the identifier property and then replaced
				// by the tuplizer's identifier mapper type when that is a ComponentType; the
				// mapper wins when both exist.
				ComponentType componentType = null;
				final IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

				if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
					componentType = (ComponentType) identifierProperty.getType();
				}

				if(entityTuplizer instanceof AbstractEntityTuplizer) {
					final AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
					final Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

					if(identifierMapperType instanceof ComponentType) {
						componentType = (ComponentType) identifierMapperType;
					}
				}

				if(componentType != null) {
					final ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
					final String[] componentProperties = componentType.getPropertyNames();

					// Each component property's getter is looked up by its index in the component,
					// and a primitive return type, such as long rather than Long, sends an event
					// naming that component property.
					for(String componentProperty : componentProperties) {
						final int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);

						final Getter compositeIdentifierGetter = componentTuplizer.getGetter(
								componentPropertyIndex
						);

						if(compositeIdentifierGetter != null) {
							final Class identifierClass = compositeIdentifierGetter.getReturnType();

							if (identifierClass.isPrimitive()) {
								sendEvent(
										scannerContext,
										new PrimitiveIdentifierEvent(scannerContext.entityClass,
												componentProperty, identifierClass)
								);
							}
						}
					}
				}
			}
		} );
	}

	private void scanEntitySequenceBasedIdentifier(
			final Optimizer identifierOptimizer,
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			@Override
			public void execute() {
				// Only the hi/lo optimizers send an event; any other optimizer, or a null one,
				// sends nothing.
				if ( identifierOptimizer instanceof HiLoOptimizer ||
						identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer ) {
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
			final NonIdentifierAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			public void execute() {
				// Attributes of any kind other than these three are ignored.
				if ( entityAttribute instanceof EntityBasedAssociationAttribute) {
					scanEntityBasedAssociationAttribute(
							(EntityBasedAssociationAttribute) entityAttribute,
							scannerContext
					);
				}
				else if ( entityAttribute instanceof EntityBasedBasicAttribute ) {
					scanEntityBasedBasicAttribute(
							(EntityBasedBasicAttribute) entityAttribute,
							scannerContext
					);
				}
				else if ( entityAttribute instanceof VersionProperty) {
					scanVersionProperty(
							(VersionProperty) entityAttribute,
							scannerContext
					);
				}
			}
		} );
	}

	private void scanEntityBasedBasicAttribute(
			final EntityBasedBasicAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			public void execute() {
				final Type attributeType = entityAttribute.getType();

				// An enum mapped through EnumType reports VARCHAR as its first SQL type when
				// stored by name, which is the case this event flags; ordinal mappings report a
				// numeric type and are skipped.
				if(attributeType instanceof CustomType) {
					final CustomType customType = (CustomType) attributeType;
					final UserType userType = customType.getUserType();

					if(userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						int[] sqlTypes = enumType.sqlTypes();

						if ( Types.VARCHAR == sqlTypes[ 0 ] ) {
							sendEvent(
									scannerContext,
									new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName())
							);
						}
					}
				}
				else if ( isLobType( attributeType ) ) {
					if ( !entityAttribute.isLazy() ) {
						boolean updatable = entityAttribute.isUpdateable();
						boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

						sendEvent(
								scannerContext,
								new LargeColumnEvent(scannerContext.entityClass,
										entityAttribute.getName(),
										updatable,
										dynamicUpdate)
						);
					}
				}
			}
		} );
	}

	private void postScanEntity(final ScannerContext scannerContext) {
		// All three conditions must hold: the dialect is SQLServer2005Dialect or a subclass, at
		// least one to-one foreign key was counted, and dynamic update is off. For example, 2
		// many-to-one attributes and 0 one-to-one attributes without MapsId pass the middle check,
		// and the event carries the counts 2 and 0.
		if( SQLServer2005Dialect.class.isAssignableFrom( dialect.getClass() ) &&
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
	 * Blob, Clob, NClob, Varbinary and LongNVarchar descriptors count as large objects; types that
	 * are not AbstractStandardBasicType, such as custom types, always return false.
	 */
	private boolean isLobType(Type attributeType) {
		if(attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType =
					(AbstractStandardBasicType) attributeType;
			final SqlTypeDescriptor sqlTypeDescriptor =
					standardBasicType.getSqlTypeDescriptor();

			if(sqlTypeDescriptor instanceof BlobTypeDescriptor ||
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
		executor.execute( new Action() {
			public void execute() {
				// A JOIN fetch mode already means eager fetching; the further checks apply only to
				// entity-valued attributes that are not join-fetched.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				final AssociationType type = entityAttribute.getType();

				if(!eagerFetching && type instanceof EntityType) {
					final EntityType entityType = (EntityType) type;
					// The private eager flag of the EntityType is read reflectively and replaces
					// the false value, so a to-one association declared eager is flagged even when
					// its fetch mode is not JOIN.
					eagerFetching = (boolean) ReflectionUtils.getFieldValue(
							entityType,
							"eager"
					);

					Joinable joinable = entityType.getAssociatedJoinable(
							scannerContext.entityPersister.getFactory()
					);

					// A target entity that is not lazy cannot be proxied, so the association is
					// loaded eagerly whatever its own setting says.
					if(joinable instanceof EntityPersister) {
						final EntityPersister joinableEntityPersister = (EntityPersister) joinable;

						if(!joinableEntityPersister.getEntityMetamodel().isLazy()) {
							eagerFetching = true;
						}
					}
				}

				if (eagerFetching) {
					sendEvent(
							scannerContext,
							new EagerFetchingEvent(scannerContext.entityClass,
									entityAttribute.getName())
					);
				}

				// Batch and subselect fetching are checked independently of eager fetching and of
				// each other, so one collection attribute may send several of these events.
				if(usesBatchFetch( entityAttribute, scannerContext )) {
					sendEvent(
							scannerContext,
							new BatchFetchingEvent( scannerContext.entityClass, entityAttribute.getName() )
					);
				}

				if(usesSubSelectFetch( entityAttribute, scannerContext )) {
					sendEvent(
							scannerContext,
							new SubSelectFetchingEvent( scannerContext.entityClass, entityAttribute.getName() )
					);
				}

				// The classification also feeds the per-entity counters that postScanEntity uses
				// for the foreign-key locking check.
				final ToOneAssociationType toOneAssociationType = getToOneAssociationType(
						entityAttribute
				);

				if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
					sendEvent(
							scannerContext,
							new OneToOneWithoutMapsIdEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);

					// Only the many-to-one and one-to-one-without-MapsId cases are counted;
					// one-to-one with MapsId shares the primary key and is not counted.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				}
				else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				}
				else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					// For the inverse side of a one-to-one, the event is skipped only when the
					// entity is bytecode-enhanced and the association's private unwrapProxy flag,
					// read reflectively, is also set; for example, enhanced=true with
					// unwrapProxy=false still sends it.
					final boolean enhancedForLazyLoading =
							scannerContext.entityPersister.isInstrumented();

					final boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(
							type,
							"unwrapProxy"
					);

					if(!enhancedForLazyLoading || !lazyToOneNoProxy) {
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
				else if(entityAttribute.getType().isCollectionType()){
					final CollectionPersister collectionPersister =
							entityAttribute.toCollectionDefinition().getCollectionPersister();

					if(collectionPersister.isExtraLazy()) {
						sendEvent(
								scannerContext,
								new ExtraLazyCollectionEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
								)
						);
					}

					// A collection whose elements are not entities is an element collection. Bags,
					// lists and id-bags add the list event and arrays add the array event;
					// ElementCollectionEvent is sent in every case.
					if(isElementCollection(collectionPersister)) {
						if(Hibernate43MappingScanner.this.isList(collectionPersister)) {
							sendEvent(
									scannerContext,
									new ElementCollectionListEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
						else if(Hibernate43MappingScanner.this.isArray(collectionPersister)) {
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
								new ElementCollectionEvent(scannerContext.entityClass,
										entityAttribute.getName())
						);
					}
					else if(collectionPersister.getElementType() instanceof ManyToOneType) {
						// A one-to-many that is not inverse is owned by the parent side, which is
						// what this event reports.
						if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
							sendEvent(
									scannerContext,
									new UnidirectionalOneToManyEvent(scannerContext.entityClass,
											entityAttribute.getName())
							);
						}
						else if(collectionPersister.isManyToMany()) {
							// A many-to-many persister may still model a one-to-many through a
							// join table, so the attribute is classified before the many-to-many
							// checks run.
							final ManyToManyAssociationType manyToManyAssociationType =
									getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);

							if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {

								// A BagType has no order column, which is the case this list event
								// covers; Set and indexed List mappings are skipped.
								if(entityAttribute.getType() instanceof BagType) {
									sendEvent(
											scannerContext,
											new ManyToManyListEvent(scannerContext.entityClass,
													entityAttribute.getName())
									);
								}

								// The event is sent when the cascade style propagates delete
								// across the many-to-many link.
								if(entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
									sendEvent(
											scannerContext,
											new ManyToManyCascadeRemoveEvent(scannerContext.entityClass,
													entityAttribute.getName())
									);
								}

								// On the inverse, mutable side, add/remove helpers are looked for
								// first on the child and then on the parent; the event is sent
								// only if both lack them, and it reports the parent's missing
								// flags. For example, if the child has neither helper and the
								// parent has addX but no removeX, the event carries add missing
								// false and remove missing true.
								if( collectionPersister.isInverse() &&
										collectionPersister.isMutable() ) {
									final Class parentEntityClass = scannerContext.entityClass;
									final Class childEntityClass =
											collectionPersister.getElementType().getReturnedClass();
									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

									if(!bidirectionalSynchronizationMethodStatus.isValid()) {
										bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

										if(!bidirectionalSynchronizationMethodStatus.isValid()) {
											sendEvent(
													scannerContext,
													new BidirectionalSynchronizationEvent( scannerContext.entityClass,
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
							else if(manyToManyAssociationType ==
									ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {

								sendEvent(
										scannerContext,
										new UnidirectionalOneToManyJoinTableEvent( scannerContext.entityClass,
												entityAttribute.getName() )
								);
							}
						}
						else if(collectionPersister.isMutable()){
							final Class parentEntityClass = scannerContext.entityClass;
							final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
									getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
							if(!bidirectionalSynchronizationMethodStatus.isValid()) {
								sendEvent(
										scannerContext,
										new BidirectionalSynchronizationEvent( scannerContext.entityClass,
												entityAttribute.getName(),
												childEntityClass,
												bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
												bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
										)
								);
							}
						}
					}

					// Checked for every collection attribute, whatever branch ran above; it
					// depends on the sample instance built in ScannerContext.
					if(isCollectionNullByDefault( entityAttribute, scannerContext )) {
						sendEvent(
								scannerContext,
								new NullCollectionEvent( scannerContext.entityClass,
												entityAttribute.getName() )
						);
					}
				}
			}
		} );
	}

	private void scanVersionProperty(
			final VersionProperty versionProperty,
			final ScannerContext scannerContext) {
		executor.execute( new Action() {
			public void execute() {
				final Type versionType = versionProperty.getType();

				// Version types that are not AbstractStandardBasicType, and SQL types other than
				// TIMESTAMP, INTEGER and BIGINT, send nothing.
				if (versionType instanceof AbstractStandardBasicType) {
					AbstractStandardBasicType standardBasicType =
							(AbstractStandardBasicType) versionType;
					final SqlTypeDescriptor sqlTypeDescriptor =
							standardBasicType.getSqlTypeDescriptor();
					final int sqlType = sqlTypeDescriptor.getSqlType();

					if (Types.TIMESTAMP == sqlType) {
						sendEvent(
								scannerContext,
								new TimestampVersionEvent( scannerContext.entityClass,
										versionProperty.getName() )
						);
					}
					else if (Types.INTEGER == sqlType) {
						sendEvent(
								scannerContext,
								new IntegerVersionColumnSizeEvent( scannerContext.entityClass,
										versionProperty.getName() )
						);
					}
					else if (Types.BIGINT == sqlType) {
						sendEvent(
								scannerContext,
								new LongVersionColumnSizeEvent( scannerContext.entityClass,
										versionProperty.getName() )
						);
					}
				}
			}
		} );
	}

	/**
	 * Any element type other than an entity type, whether basic or embeddable, counts as an
	 * element collection.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bags, lists and id-bags are all list-like collection types for the element-collection list
	 * event.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof BagType ||
				collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof ArrayType;
	}

	/**
	 * Returns NOT_AVAILABLE for collections, for one-to-one types that are not real one-to-ones,
	 * and when no OneToOne annotation is found on the attribute's field or getter.
	 */
	private ToOneAssociationType getToOneAssociationType(
			EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();

		if (associationType instanceof ManyToOneType) {
			final ManyToOneType manyToOneType = (ManyToOneType) associationType;

			// A logical one-to-one without a foreign identifier generator on the owning entity is
			// a one-to-one that does not share the primary key.
			if(manyToOneType.isLogicalOneToOne()) {
				final IdentifierGenerator identifierGenerator =
						entityAttribute.getSource().getIdentifierGenerator();

				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}

				final ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

				// It shares the key when the foreign generator points at this very property or the
				// association references the primary key; otherwise control falls through and it
				// is treated as MANY_TO_ONE.
				if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
						manyToOneType.isReferenceToPrimaryKey()) {
					return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		}
		else if ( associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;

			// For OneToOneType the annotation decides: a non-empty mappedBy marks the inverse
			// (parent) side, and an empty one is classified as ONE_TO_ONE_WITH_MAPS_ID.
			if ( oneToOneType.isOneToOne() ) {
				final Member entityAttributeMember =
						getEntityAttributeMember(entityAttribute);

				OneToOne oneToOneAnnotation = null;

				if ( entityAttributeMember instanceof Field ) {
					final Field entityAttributeField = (Field) entityAttributeMember;
					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				}
				else if ( entityAttributeMember instanceof Method) {
					final Method entityAttributeMethod = (Method) entityAttributeMember;
					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}

				if (oneToOneAnnotation != null) {
					final String mappedBy = oneToOneAnnotation.mappedBy();

					return !mappedBy.isEmpty() ?
							ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE :
							ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * A one-to-many that is not inverse is owned by the collection side and is treated as
	 * unidirectional with a join column.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() &&
				!collectionPersister.isInverse();
	}

	/**
	 * Returns true only for collections whose persister batch size exceeds 1; for example, a batch
	 * size of 1 gives false and 10 gives true.
	 */
	private boolean usesBatchFetch(
			EntityBasedAssociationAttribute entityAttribute,
			ScannerContext scannerContext) {
		final AssociationType associationType = entityAttribute.getType();

		if(associationType.isCollectionType()) {
			final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if(joinable instanceof AbstractCollectionPersister) {
				final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				if(collectionPersister.getBatchSize() > 1) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true only for collections whose persister can be loaded by subselect; any other
	 * association gives false.
	 */
	private boolean usesSubSelectFetch(
			EntityBasedAssociationAttribute entityAttribute,
			ScannerContext scannerContext) {
		final AssociationType associationType = entityAttribute.getType();

		if(associationType.isCollectionType()) {
			final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if(joinable instanceof AbstractCollectionPersister) {
				final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				if(collectionPersister.isSubselectLoadable()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A collection without mappedBy is the owning side and is classified as MANY_TO_MANY at once.
	 * Otherwise the element entity's collections are searched for one whose mappedBy names this
	 * attribute and that uses the same table; failing that, the OneToMany or ManyToMany annotation
	 * on the field or getter decides, with MANY_TO_MANY as the default.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(
			EntityBasedAssociationAttribute entityAttribute,
			CollectionPersister collectionPersister,
			ScannerContext scannerContext) {
		String mappedByProperty = collectionPersister.getMappedByProperty();

		if(mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}
		else {
			// The cast assumes a collection with mappedBy is a BasicCollectionPersister; its
			// element persister gives the entity on the other side.
			final BasicCollectionPersister basicCollectionPersister = (BasicCollectionPersister) collectionPersister;
			final EntityPersister otherSideEntityPersister = basicCollectionPersister.getElementPersister();
			final EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
			final NonIdentifierAttribute[] otherSideAttributes = otherSideEntityMetamodel.getProperties();

			for(NonIdentifierAttribute otherSideAttribute : otherSideAttributes) {
				if(otherSideAttribute.getType().isCollectionType()) {
					final AssociationAttributeDefinition otherSideAssociationAttributeDefinition =
							(AssociationAttributeDefinition) otherSideAttribute;
					CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition
							.toCollectionDefinition()
							.getCollectionPersister();

					// Both joinables are collection persisters, so matching table names mean the
					// two sides share one join table.
					if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
						final String tableName = entityAttribute
								.getType()
								.getAssociatedJoinable(scannerContext.sessionFactory)
								.getTableName();
						final String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute)
								.getType()
								.getAssociatedJoinable(scannerContext.sessionFactory)
								.getTableName();

						if (tableName.equals(otherSideTableName)) {
							return ManyToManyAssociationType.MANY_TO_MANY;
						}
					}
				}
			}
		}

		// The annotation fallback is reached only when mappedBy is set and no matching other-side
		// collection was found.
		final Member entityAttributeMember =
				getEntityAttributeMember(entityAttribute);

		if ( entityAttributeMember instanceof Field ) {
			final Field entityAttributeField = (Field) entityAttributeMember;

			if(	entityAttributeField.getAnnotation(OneToMany.class) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if( entityAttributeField.getAnnotation(ManyToMany.class) != null ) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		else if ( entityAttributeMember instanceof Method) {
			final Method entityAttributeMethod = (Method) entityAttributeMember;

			if(	entityAttributeMethod.getAnnotation(OneToMany.class) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if( entityAttributeMethod.getAnnotation(ManyToMany.class) != null ) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * The getter for the attribute's index in the source entity returns the underlying Field or
	 * Method, depending on access type; any other kind of member leaves the callers' annotation
	 * lookups empty.
	 */
	private Member getEntityAttributeMember(
			EntityBasedAssociationAttribute entityAttribute) {
		final EntityPersister entityPersister = entityAttribute.getSource();

		final EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		final int entityAttributeIndex = entityPersister.getEntityMetamodel()
				.getPropertyIndex(entityAttribute.getName());

		return entityTuplizer
				.getGetter(entityAttributeIndex)
				.getMember();
	}

	/**
	 * Each flag is true when ReflectionUtils finds no method on thisEntityClass starting with the
	 * prefix for thatEntityClass. For example, a parent with addChild but no removeChild yields
	 * add missing false, remove missing true, and isValid false.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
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
	 * Looks up the field named after the attribute on the mapped class and reads it from the
	 * sample instance; a null value means the collection is not initialized at declaration or in
	 * the constructor. Without a sample instance or a matching field the result is false.
	 */
	private boolean isCollectionNullByDefault(
			EntityBasedAssociationAttribute entityAttribute,
			ScannerContext scannerContext) {
		final Object entity = scannerContext.entity;

		if(entity != null) {
			final Field attributeField = ReflectionUtils.getFieldOrNull(
					scannerContext.entityClass,
					entityAttribute.getName()
			);

			if(attributeField != null) {
				final Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(
						entity,
						attributeField
				);

				if(attributeDefaultValue == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Per-entity state built once in scan and shared by every Action for that entity; all fields
	 * except the counters are fixed at construction.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		private final Object entity;
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext( EntityPersister entityPersister ) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// A sample instance used only to read collection field defaults; it stays null when
			// newInstanceOrNull cannot create one, and then isCollectionNullByDefault returns
			// false.
			this.entity = ReflectionUtils.newInstanceOrNull(
					entityClass
			);
		}

		/**
		 * Counters incremented by the association scan and read by postScanEntity once the
		 * attribute loop is done.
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
	 * Classification of an entity-valued attribute used by scanEntityBasedAssociationAttribute;
	 * NOT_AVAILABLE covers collections and unresolved one-to-ones.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Result of getManyToManyAssociationType, separating true many-to-many mappings from
	 * one-to-many mappings that use a join table.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Holds two flags, each true when the matching helper method was not found; isValid requires
	 * both helpers to be present.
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
	 * Entities mapped as Map have no class of their own, so the event's private entityName field
	 * is set reflectively to the persister's entity name, letting the event identify the entity
	 * before it is sent.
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

	@Override
	public final int getSignature() {
		return -173352958;
	}
}
