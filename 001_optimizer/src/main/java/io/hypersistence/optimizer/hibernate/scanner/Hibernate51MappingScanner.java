/*
 * Inspects every entity persister in the session factory for risky mapping choices: inheritance
 * strategy, natural-id caching, identifier generation, basic and version attribute types, fetch
 * settings and association shapes. Each risk found is reported as an event through the inherited
 * sender. scan builds one ScannerContext per entity and runs the inheritance, cache, identifier
 * and per-attribute checks on it. postScanEntity then reads the association counters that the
 * attribute checks accumulated on that same context. Most check bodies are wrapped in an Action
 * handed to the inherited executor, and several read private Hibernate fields by name through
 * ReflectionUtils.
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
 * <code>Hibernate51MappingScanner</code> - Hibernate 5.1 Mapping Scanner
 *
 */
public final class Hibernate51MappingScanner extends AbstractHibernate51Scanner {

	/**
	 * Constructs a new Hibernate mapping scanner based on the current configuration context.
	 *
	 * @param context configuration context
	 */
	public Hibernate51MappingScanner(ConfigContext context) {
		super(context);
	}

	/**
	 * Within each entity the steps run in a fixed order, and postScanEntity comes last because it
	 * reads the many-to-one and one-to-one-without-MapsId counters that scanEntityAttribute
	 * increments on the same ScannerContext.
	 */
	@Override
	public final void scan() {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getEntityPersisters().entrySet()) {
						// A new context is built for each persister, so association counters and
						// the sample instance never carry over from one entity to the next.
						final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

						scanEntityInheritance(scannerContext);

						scanEntityCache(scannerContext);

						scanEntityIdentifier(scannerContext);

						// Only non-identifier attributes come back here; the identifier is covered
						// separately by scanEntityIdentifier above.
						NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

						for (NonIdentifierAttribute entityAttribute : entityAttributes) {
							scanEntityAttribute(entityAttribute, scannerContext);
						}

						postScanEntity(scannerContext);
					}
				}
			}
		);
	}

	/**
	 * Scan the {@link EntityPersister} for mapped inheritance hierarchy risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		// Flags two situations. The first is a union-subclass persister that reports itself as
		// multi-table. The second is a single-table persister whose discriminator is a StringType.
		// Any other persister class produces nothing.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;

					if ( entityPersister instanceof UnionSubclassEntityPersister) {
						UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

						if(unionSubclassEntityPersister.isMultiTable()) {
							sendEvent( scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
						}
					}
					else if ( entityPersister instanceof SingleTableEntityPersister) {
						SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

						// The string-discriminator check runs only on the hierarchy root. A
						// single-table hierarchy with a root and three subclasses therefore yields
						// one StringDiscriminatorTypeEvent, not four.
						if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
							if(singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
								sendEvent( scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
							}
						}
					}
				}
			}
		);
	}

	/**
	 * Scan the {@link EntityPersister} for mapped caching strategy risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;

					// Entities without a natural identifier are skipped entirely. An event goes
					// out only when a natural id exists but its cache is absent.
					if(entityPersister.hasNaturalIdentifier()) {
						if( !entityPersister.hasNaturalIdCache() ) {
							sendEvent( scannerContext, new NaturalIdCacheEvent(scannerContext.entityClass) );
						}
					}
				}
			}
		);
	}

	/**
	 * Scan the {@link EntityPersister} for mapped entity identifier risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		// This method is not wrapped in an Action itself; each branch schedules its own. A
		// composite generator is split into its per-part sub-generators, and anything else,
		// including a null generator, goes through the basic checks.
		EntityPersister entityPersister = scannerContext.entityPersister;

		final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();

		final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator( (CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
		}
		else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	/**
	 * Scan the {@link IdentifierGenerator} for identifier risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanBasicIdentifierGenerator(
			final IdentifierGenerator identifierGenerator,
			final String identifierPropertyName,
			final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// Post-insert generators always produce exactly one event. IdentityGenerator
					// gets its own event type, which also carries whether the dialect supports
					// sequences; other post-insert generators get the generic event.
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
					else if(identifierGenerator instanceof SequenceStyleGenerator) {
						//If the Dialect does not support sequences,
						//SequenceStyleGenerator is fallback to a TableGenerator
						if(!dialect.supportsSequences()) {
							// This fallback event is sent with false for sequence support, and
							// only when the dialect lacks sequences. The optimizer check below
							// runs in both cases.
							sendEvent(
								scannerContext,
								new TableGeneratorEvent(
									scannerContext.entityClass,
									identifierPropertyName,
									false
								)
							);
						}

						// The optimizer is handed on for the hi/lo check, whether or not the table
						// fallback event was sent.
						final Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();

						scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					}
					else if(identifierGenerator instanceof TableGenerator) {
						// A TableGenerator is always reported, with the dialect's sequence support
						// passed along. Its optimizer then gets the same hi/lo inspection as the
						// sequence branch.
						sendEvent(
							scannerContext,
							new TableGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								dialect.supportsSequences()
							)
						);

						final Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();

						scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					}
					else if(identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
						// For this generator, both the table event and the hi/lo event are sent
						// directly. The optimizer lookup used by the two enhanced generators is
						// not applied here.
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

					// The primitive-identifier check runs after every generator branch, including
					// when none of the branches matched. A getter returning long triggers the
					// event, while one returning Long does not, because only the former is
					// primitive.
					EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

					Getter identifierGetter = entityTuplizer.getIdentifierGetter();

					// A persister without an identifier getter skips the primitive check entirely.
					if(identifierGetter != null) {
						Class identifierClass = identifierGetter.getReturnType();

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
			}
		);
	}

	/**
	 * Scan the {@link CompositeNestedGeneratedValueGenerator} for identifier risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanCompositeIdentifierGenerator(
		final CompositeNestedGeneratedValueGenerator identifierGenerator,
		final ScannerContext scannerContext) {
		// The generation plans and their sub-generator and injector are read from private fields
		// by name. Each reflective result is null-checked, so a null value skips that step instead
		// of failing.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

					List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
							(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
									identifierGenerator,
									"generationPlans"
							);

					if (generationPlans != null) {
						for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
							IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
							Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

							if (subGenerator != null && injector != null) {
								// The injector's method name is reported as the property name for
								// each sub-generator. Because scanBasicIdentifierGenerator also
								// checks the entity's own identifier getter, a composite id with
								// two plans runs that getter check twice.
								scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
							}
						}
					}

					// The component used for the per-part primitive check is taken first from the
					// embedded identifier property. It is then replaced by the tuplizer's
					// identifier mapper type whenever that is also a ComponentType.
					ComponentType componentType = null;

					IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

					if(identifierProperty != null) {
						if(identifierProperty.getType() instanceof ComponentType) {
							componentType = (ComponentType) identifierProperty.getType();
						}
					}

					if(entityTuplizer instanceof AbstractEntityTuplizer) {
						AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

						Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

						if (identifierMapperType instanceof ComponentType) {
							componentType = (ComponentType) identifierMapperType;
						}
					}

					if(componentType != null) {
						ComponentTuplizer componentTuplizer =
								componentType.getComponentTuplizer();

						String[] componentProperties = componentType.getPropertyNames();

						// Each component property is resolved to its index and getter. A part
						// whose getter returns a primitive, for example int, gets an event naming
						// that part rather than the whole identifier.
						for(String componentProperty : componentProperties) {
							int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);

							Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

							if(compositeIdentifierGetter != null) {
								Class identifierClass = compositeIdentifierGetter.getReturnType();

								if(identifierClass.isPrimitive()) {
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
			}
		);
	}

	/**
	 * Scan the {@link Optimizer} for hi/lo optimizer risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntitySequenceBasedIdentifier(
		final Optimizer identifierOptimizer,
		final ScannerContext scannerContext) {
		// Only HiLoOptimizer and LegacyHiLoAlgorithmOptimizer trigger an event. Any other
		// optimizer, or a null one, matches neither instanceof test and sends nothing.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if(identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
						sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(
								scannerContext.entityClass,
								scannerContext.entityPersister.getIdentifierPropertyName()
							)
						);
					}
				}
			}
		);
	}

	/**
	 * Scan the {@link NonIdentifierAttribute} for mapping risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntityAttribute(
			final NonIdentifierAttribute entityAttribute,
			final ScannerContext scannerContext) {
		// Attributes are dispatched by runtime class, with the association check tested first. An
		// attribute of any other class is ignored.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if(entityAttribute instanceof EntityBasedAssociationAttribute) {
						scanEntityBasedAssociationAttribute((EntityBasedAssociationAttribute) entityAttribute, scannerContext);
					}
					else if(entityAttribute instanceof EntityBasedBasicAttribute) {
						scanEntityBasedBasicAttribute((EntityBasedBasicAttribute) entityAttribute, scannerContext);
					}
					else if(entityAttribute instanceof VersionProperty) {
						scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
					}
				}
			}
		);
	}

	/**
	 * Scan the {@link EntityBasedBasicAttribute} for mapping risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntityBasedBasicAttribute(
			final EntityBasedBasicAttribute entityAttribute,
			final ScannerContext scannerContext) {
		// Two independent cases are covered. An enum mapped through a CustomType wrapping EnumType
		// is flagged when its column type is VARCHAR. A LOB-typed attribute is flagged when it is
		// not lazy.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					Type attributeType = entityAttribute.getType();

					if(attributeType instanceof CustomType) {
						UserType userType = ((CustomType) attributeType).getUserType();

						if(userType instanceof EnumType) {
							EnumType enumType = (EnumType) userType;

							// Only the first entry of the SQL type array is compared. For example,
							// an enum whose first type is Types.VARCHAR sends the event, while one
							// mapped to Types.INTEGER does not.
							int sqlTypes[] = enumType.sqlTypes();

							if(Types.VARCHAR == sqlTypes[0]) {
								sendEvent(
									scannerContext,
									new EnumTypeStringEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
									)
								);

							}
						}
					}
					else if(isLobType(attributeType)) {
						// The event carries whether the column is updatable and whether the entity
						// uses dynamic update, so both settings are visible to whoever handles it.
						if(!entityAttribute.isLazy()) {
							boolean updatable = entityAttribute.isUpdateable();

							boolean isDynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

							sendEvent(
								scannerContext,
								new LargeColumnEvent(
									scannerContext.entityClass,
									entityAttribute.getName(),
									updatable,
									isDynamicUpdate
								)
							);
						}
					}
				}
			}
		);
	}

	/**
	 * Runs directly, not through an Action. All three conditions must hold: the dialect is
	 * SQLServer2005Dialect or a subclass, at least one counter is positive, and dynamic update is
	 * off. For example, an entity with two many-to-one associations and none of the other kind
	 * gets an event carrying 2 and 0.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		if(SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
			if(scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()) {
				if(!scannerContext.entityMetamodel.isDynamicUpdate()) {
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
	}

	/**
	 * Returns true only for a standard basic type whose SQL descriptor is one of the five listed
	 * LOB-like descriptors. Any type that is not an AbstractStandardBasicType returns false.
	 */
	private boolean isLobType(Type attributeType) {
		if(attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;

			SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

			if(
				sqlTypeDescriptor instanceof BlobTypeDescriptor ||
				sqlTypeDescriptor instanceof ClobTypeDescriptor  ||
				sqlTypeDescriptor instanceof NClobTypeDescriptor ||
				sqlTypeDescriptor instanceof VarbinaryTypeDescriptor ||
				sqlTypeDescriptor instanceof LongNVarcharTypeDescriptor
			) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scan the {@link EntityBasedAssociationAttribute} for mapping risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanEntityBasedAssociationAttribute(
		final EntityBasedAssociationAttribute entityAttribute,
		final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// A JOIN fetch mode alone is enough to count the association as eager.
					boolean eagerFetching = ( entityAttribute.getFetchMode() == FetchMode.JOIN );

					AssociationType associationType = entityAttribute.getType();

					// For to-one associations not already eager, the private eager field of the
					// EntityType decides first. If the target entity's metamodel is not lazy, the
					// association is forced to eager regardless of that field.
					if(!eagerFetching && associationType instanceof EntityType) {
						EntityType entityType = (EntityType) associationType;

						eagerFetching = (Boolean) ReflectionUtils.getFieldValue(
								entityType, "eager"
						);

						Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());

						if(joinable instanceof EntityPersister) {
							EntityPersister joinableEntityPersister = (EntityPersister) joinable;

							if(!joinableEntityPersister.getEntityMetamodel().isLazy()) {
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

					// The batch and subselect checks are independent of each other and of the
					// eager check, so one collection attribute can receive several fetching
					// events.
					if(usesBatchFetch(entityAttribute, scannerContext)) {
						sendEvent(
							scannerContext,
							new BatchFetchingEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
							)
						);
					}

					if(usesSubSelectFetch(entityAttribute, scannerContext)) {
						sendEvent(
							scannerContext,
							new SubSelectFetchingEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
							)
						);
					}

					// The to-one classification both sends events and updates the counters in the
					// context's AssociationInfo, which postScanEntity reads after all attributes
					// are done.
					ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

					if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
						sendEvent(
							scannerContext,
							new OneToOneWithoutMapsIdEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
							)
						);

						scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
					}
					else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
						scannerContext.associationInfo.manyToOneCount++;
					}
					else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
						// The parent-side event is suppressed only when the entity is instrumented
						// and the private unwrapProxy field of the association type is true. For
						// example, instrumented true with unwrapProxy false still sends the event,
						// and both flags are included in it.
						boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();

						boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(
							associationType,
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
					else if(entityAttribute.getType().isCollectionType()) {
						// This branch is reached only for collection types, which the to-one
						// classification above returns as NOT_AVAILABLE.
						CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();

						if(collectionPersister.isExtraLazy()) {
							sendEvent(
								scannerContext,
								new ExtraLazyCollectionEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
								)
							);
						}

						// Collections whose elements are not entities get a list or array event
						// when one applies, plus the generic element-collection event in every
						// case. A list of strings therefore yields two events.
						if(isElementCollection(collectionPersister)) {
							if(isList(collectionPersister)) {
								sendEvent(
									scannerContext,
									new ElementCollectionListEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
									)
								);
							}
							else if(isArray(collectionPersister)) {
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
							if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
								sendEvent(
									scannerContext,
									new UnidirectionalOneToManyEvent(
										scannerContext.entityClass,
										entityAttribute.getName()
									)
								);
							}
							else if(collectionPersister.isManyToMany()) {
								ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
										entityAttribute, collectionPersister, scannerContext
								);

								// Only collections classified as true many-to-many get the bag,
								// cascade-remove and synchronization checks. A bag-typed attribute
								// there triggers ManyToManyListEvent, and a cascade style covering
								// DELETE triggers ManyToManyCascadeRemoveEvent.
								if( manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
									if(entityAttribute.getType() instanceof BagType) {
										sendEvent(
											scannerContext,
											new ManyToManyListEvent(
												scannerContext.entityClass,
												entityAttribute.getName()
											)
										);
									}

									if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
										sendEvent(
											scannerContext,
											new ManyToManyCascadeRemoveEvent(
												scannerContext.entityClass,
												entityAttribute.getName()
											)
										);
									}

									// For an inverse, mutable many-to-many, the child class is
									// searched for add/remove helpers first, then the parent. An
									// event is sent only if both searches fail, and it reports the
									// parent's missing flags. For example, if the child lacks add
									// but the parent has both helpers, nothing is sent.
									if(collectionPersister.isInverse()) {
										if(collectionPersister.isMutable()) {
											Class parentEntityClass = scannerContext.entityClass;
											Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

											BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
													getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

											if(!bidirectionalSynchronizationMethodStatus.isValid()) {
												bidirectionalSynchronizationMethodStatus =
													getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

												if( !bidirectionalSynchronizationMethodStatus.isValid() ) {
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
								}
								else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
									sendEvent(
										scannerContext,
										new UnidirectionalOneToManyJoinTableEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
										)
									);
								}
							} else {
								// For the remaining mutable entity collections, only the parent
								// class is searched for add/remove helpers that take the child
								// type, and any missing helper triggers the event.
								if (collectionPersister.isMutable()) {
									Class parentEntityClass = scannerContext.entityClass;
									Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

									if (!bidirectionalSynchronizationMethodStatus.isValid()) {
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

						// The null-default check applies to every collection attribute, element
						// collections included, and runs after all the other collection checks.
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
			}
		);
	}

	/**
	 * Scan the {@link VersionProperty} for optimistic locking risks.
	 * If a risk is detected, the scanner sends a {@link io.hypersistence.optimizer.core.event.Event}
	 * on the configured event sender.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
		// Only standard basic version types are inspected. TIMESTAMP, INTEGER and BIGINT columns
		// each produce their own event type, and any other SQL type produces none.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					Type versionType = versionProperty.getType();

					if ( versionType instanceof AbstractStandardBasicType) {
						AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;

						SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

						int sqlType = sqlTypeDescriptor.getSqlType();

						if(Types.TIMESTAMP == sqlType) {
							sendEvent(
								scannerContext,
								new TimestampVersionEvent(
									scannerContext.entityClass,
									versionProperty.getName()
								)
							);
						}
						else if(Types.INTEGER == sqlType) {
							sendEvent(
								scannerContext,
								new IntegerVersionColumnSizeEvent(
									scannerContext.entityClass,
									versionProperty.getName()
								)
							);
						}
						else if(Types.BIGINT == sqlType) {
							sendEvent(
								scannerContext,
								new LongVersionColumnSizeEvent(
									scannerContext.entityClass,
									versionProperty.getName()
								)
							);
						}
					}
				}
			}
		);
	}

	/**
	 * Any element type that is not an EntityType, such as a basic or embeddable value, counts as
	 * an element collection.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	private boolean isList(CollectionPersister collectionPersister) {
		final CollectionType collectionType = collectionPersister.getCollectionType();

		// Bags, ordered lists and identifier bags are all treated as lists here.
		return collectionType instanceof BagType ||
				collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();

		return collectionType instanceof ArrayType;
	}

	/**
	 * A logical one-to-one mapped as ManyToOneType counts as having MapsId only when the source's
	 * generator is a ForeignGenerator on this property, or the association references the primary
	 * key. A foreign generator on a different property that does not reference the key falls
	 * through to MANY_TO_ONE.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		final AssociationType associationType = entityAttribute.getType();

		if(associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;

			if(manyToOneType.isLogicalOneToOne()) {
				final IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();

				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}
				else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

					if((foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName())) ||
							(manyToOneType.isReferenceToPrimaryKey())) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		}
		else if(associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;

			// For a true OneToOneType, the @OneToOne annotation is read from the mapped field or
			// getter. A non-empty mappedBy marks the parent side, an empty one is treated as
			// WITH_MAPS_ID, and a missing annotation gives NOT_AVAILABLE.
			if(oneToOneType.isOneToOne()) {
				final Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

				OneToOne oneToOneAnnotation = null;

				if(entityAttributeMember instanceof Field) {
					Field entityAttributeField = (Field) entityAttributeMember;

					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				}
				else if(entityAttributeMember instanceof Method) {
					Method entityAttributeMethod = (Method) entityAttributeMember;

					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}

				if(oneToOneAnnotation != null) {
					return !oneToOneAnnotation.mappedBy().isEmpty() ?
							ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE :
							ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		// All three conditions must hold: the persister is one-to-many, it is not the inverse
		// side, and it has no mappedBy property.
		return collectionPersister.isOneToMany() &&
			   !collectionPersister.isInverse() &&
			   StringUtils.isNullOrEmpty((collectionPersister.getMappedByProperty()));
	}

	/**
	 * The collection persister is resolved through the session factory. A batch size of zero or
	 * less counts as no batch fetching, and any non-collection type returns false.
	 */
	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		final AssociationType associationType = entityAttribute.getType();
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
	 * Uses the same resolution path as usesBatchFetch but tests subselect loading instead of batch
	 * size.
	 */
	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		final AssociationType associationType = entityAttribute.getType();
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

	private ManyToManyAssociationType getManyToManyAssociationType(
			EntityBasedAssociationAttribute entityAttribute,
			CollectionPersister collectionPersister, ScannerContext scannerContext) {

		// A many-to-many collection with a null mappedBy is treated as MANY_TO_MANY straight away,
		// without looking at the other side.
		final String mappedByProperty = collectionPersister.getMappedByProperty();
		if( mappedByProperty == null){
			return ManyToManyAssociationType.MANY_TO_MANY;
		}

		// This casts to BasicCollectionPersister to reach the element entity's persister, then
		// scans that entity's collection attributes for one whose mappedBy names this attribute.
		final EntityPersister entityPersister = ((BasicCollectionPersister)
				collectionPersister).getElementPersister();
		final EntityMetamodel entityMetamodel = entityPersister.getEntityMetamodel();
		final NonIdentifierAttribute[] properties = entityMetamodel.getProperties();
		for( NonIdentifierAttribute property: properties ) {
			if ( property.getType().isCollectionType()) {
				AssociationAttributeDefinition ad = (AssociationAttributeDefinition) property;
				CollectionPersister cp = ad.toCollectionDefinition().getCollectionPersister();
				if ( entityAttribute.getName().equals( cp.getMappedByProperty() )  ) {
					String tableName = entityAttribute.getType()
							.getAssociatedJoinable(scannerContext.sessionFactory)
							.getTableName();
					String tableName2 = ((EntityBasedAssociationAttribute) property).getType()
							.getAssociatedJoinable(scannerContext.sessionFactory)
							.getTableName();
					// A match counts as many-to-many only when both sides resolve to the same
					// joinable table name. Otherwise the loop continues and the annotations below
					// decide.
					if ( tableName.equals( tableName2 ) ) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		// The annotation on the mapped field or getter is the fallback: @OneToMany gives the
		// unidirectional join-table case, and @ManyToMany or no annotation gives MANY_TO_MANY.
		Member member = getEntityAttributeMember( entityAttribute );
		if ( member instanceof Field ) {
			Field field = (Field) member;
			if (field.getAnnotation( OneToMany.class ) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			} else if ( field.getAnnotation( ManyToMany.class ) != null ){
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		} else if ( member instanceof Method ) {
			Method method = (Method) member;
			if (method.getAnnotation( OneToMany.class ) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			} else if ( method.getAnnotation( ManyToMany.class ) != null ){
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * Finds the attribute's index in the source entity's metamodel, then returns the reflective
	 * Field or Method behind the tuplizer's getter at that index.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		final EntityPersister entityPersister = entityAttribute.getSource();
		final EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		final int entityAttributeIndex = entityPersister.getEntityMetamodel()
				.getPropertyIndex( entityAttribute.getName() );
		return entityTuplizer.getGetter(entityAttributeIndex).getMember();
	}

	/**
	 * Each flag is true when ReflectionUtils finds no method on thisEntityClass starting with add
	 * or remove for the other class. An empty result therefore means the helper is missing.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass, Class thatEntityClass) {
		return  new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix(
						thisEntityClass, "add", thatEntityClass
				).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix(
						thisEntityClass, "remove", thatEntityClass
				).isEmpty()
		);
	}

	/**
	 * Reads the field of the same name on the sample instance built by the no-arg constructor. It
	 * returns false when no instance could be created or no matching field exists, and true only
	 * when the field starts out null.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;

		if(entity != null) {
			Field attributeField = ReflectionUtils.getFieldOrNull(
					scannerContext.entityClass, entityAttribute.getName()
			);

			if(attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);

				return attributeDefaultValue == null;
			}
		}

		return false;
	}

	/**
	 * Holds the missing-helper flags for one class. isValid requires both the add and the remove
	 * helper to be present.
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
	 * Result of getManyToManyAssociationType, which decides whether a join-table collection gets
	 * the many-to-many checks or the unidirectional one-to-many event.
	 */
	private static enum ManyToManyAssociationType{
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Result of getToOneAssociationType. NOT_AVAILABLE covers collections, unannotated one-to-ones
	 * and any other association type.
	 */
	private static enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Per-entity state shared by every check that scan runs for one persister. It is built once
	 * per persister and never reused for another.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		private final Object entity;
		private final AssociationInfo associationInfo;

		/**
		 * Counts of plain many-to-one and one-to-one-without-MapsId attributes, incremented during
		 * the attribute scan and read only by postScanEntity.
		 */
		static class AssociationInfo {
			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}

		private ScannerContext(EntityPersister entityPersister) {
			this.associationInfo = new AssociationInfo();
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// The sample instance used by isCollectionNullByDefault may be null, in which case the
			// null-collection check reports nothing for this entity.
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}
	}

	/**
	 * For events whose entity class is Map, the private entityName field is set reflectively to
	 * the persister's entity name. Otherwise every such entity would be reported under the same
	 * Map class.
	 */
	private void sendEvent(final ScannerContext scannerContext, final Event event) {
		if(event instanceof EntityMappingEvent) {
			EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;

			if(entityMappingEvent.getEntityClass() == Map.class) {
				ReflectionUtils.setFieldValue(
						entityMappingEvent, "entityName", scannerContext.entityPersister.getEntityName()
				);
			}
		}

		sender.send(event);
	}

	@Override
	public final int getSignature() {
		return -173352958;
	}
}
