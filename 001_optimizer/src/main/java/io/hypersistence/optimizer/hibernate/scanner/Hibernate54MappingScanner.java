/*
 * Walks every entity persister registered in a Hibernate 5.4 session factory and inspects its
 * inheritance strategy, natural-id caching, identifier generation, basic and association
 * attributes and version property, sending an event for each mapping pattern it recognizes. scan
 * builds one ScannerContext per entity holding the persister, its metamodel, the mapped class, a
 * reflectively created sample instance and per-entity to-one counters, and each check reads that
 * context and reports through sendEvent. Check bodies are wrapped in Actions handed to the
 * inherited executor. postScanEntity reads counters that the association scan increments, so it is
 * called after the attribute loop for that entity.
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
 * <code>Hibernate54MappingScanner</code> - Hibernate 5.4 Mapping Scanner
 *
 */
public final class Hibernate54MappingScanner extends AbstractHibernate54Scanner {

	/**
	 * The executor, sender, dialect and session factory used throughout are inherited rather than
	 * declared here, and are set up by the superclass from this config context.
	 */
	public Hibernate54MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	@Override
	public final void scan() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Map keys are entity names and are not used here; a fresh ScannerContext per
				// persister keeps the to-one counters of one entity from leaking into the next.
				for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters().entrySet()) {
					final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

					// Entity-level checks run first, then one scan per attribute, so events for an
					// entity are sent before those of its attributes.
					scanEntityInheritance(scannerContext);
					scanEntityCache(scannerContext);
					scanEntityIdentifier(scannerContext);

					// getProperties yields only non-identifier attributes; identifiers are handled
					// by scanEntityIdentifier, while version properties arrive here and are routed
					// by scanEntityAttribute.
					final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

					for (NonIdentifierAttribute entityAttribute : entityAttributes) {
						scanEntityAttribute(entityAttribute, scannerContext);
					}

					// Must follow the attribute loop because it decides on the many-to-one and
					// one-to-one counters that scanEntityBasedAssociationAttribute accumulates.
					postScanEntity(scannerContext);
				}
			}
		});
	}

	/**
	 * Reports table-per-class hierarchies when the union-subclass persister spans several tables,
	 * and string discriminators on single-table hierarchies; other persister kinds produce
	 * nothing.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				final EntityPersister entityPersister = scannerContext.entityPersister;
				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
					if (unionSubclassEntityPersister.isMultiTable()) {
						sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
					}
				} else if(entityPersister instanceof SingleTableEntityPersister) {
					SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
					// Only the root persister is checked, so a hierarchy reports its discriminator
					// once; for Animal with subclass Dog, Dog's root name is Animal, which differs
					// from Dog, and Dog is skipped.
					if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
						if(singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
							sendEvent(scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
						}
					}
				}
			}
		});
	}

	/**
	 * An event is sent only when the entity declares a natural identifier but no natural-id cache;
	 * entities without a natural id are ignored.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				final EntityPersister entityPersister = scannerContext.entityPersister;
				if (entityPersister.hasNaturalIdentifier()) {
					if (!entityPersister.hasNaturalIdCache()) {
						sendEvent(scannerContext, new NaturalIdCacheEvent(scannerContext.entityClass));
					}
				}
			}
		});
	}

	/**
	 * Composite identifiers go through the nested-generator path, which in turn calls
	 * scanBasicIdentifierGenerator once per sub-generator; any other generator, including a null
	 * one, is scanned directly.
	 */
	private void scanEntityIdentifier(ScannerContext scannerContext) {
		final EntityPersister entityPersister = scannerContext.entityPersister;
		final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
		} else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	/**
	 * Also reached once per sub-generator of a composite identifier, where identifierPropertyName
	 * is the injector's method name rather than the entity's identifier property name.
	 */
	private void scanBasicIdentifierGenerator(
			final IdentifierGenerator identifierGenerator,
			final String identifierPropertyName,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// Post-insert generators are split into the identity generator, whose event also
				// records whether the dialect could use sequences instead, and all other
				// post-insert generators, which get a generic event.
				if (identifierGenerator instanceof AbstractPostInsertGenerator) {
					if (identifierGenerator instanceof IdentityGenerator) {
						sendEvent(scannerContext, new IdentityGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								identifierGenerator.getClass().getSimpleName(),
								dialect.supportsSequences()
						));
					} else {
						sendEvent(scannerContext, new PostInsertGeneratorEvent(
										scannerContext.entityClass,
										identifierPropertyName,
										identifierGenerator.getClass().getSimpleName()
								)
						);
					}
				} else if (identifierGenerator instanceof SequenceStyleGenerator) {
					// A sequence-style generator falls back to a table when the dialect lacks
					// sequences, so it is reported as a table generator; the literal false equals
					// dialect.supportsSequences() in this branch.
					if (!dialect.supportsSequences()) {
						sendEvent(scannerContext, new TableGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								false
						));
					}
					// Sequence-style and table generators both carry an optimizer, which is
					// checked separately for hi/lo algorithms.
					final Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				} else if (identifierGenerator instanceof TableGenerator) {
					sendEvent(scannerContext, new TableGeneratorEvent(
							scannerContext.entityClass,
							identifierPropertyName,
							dialect.supportsSequences()
					));

					final Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				} else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
					// The multiple hi/lo table generator is reported both as a table generator and
					// as hi/lo directly, without consulting an optimizer object.
					sendEvent(scannerContext, new TableGeneratorEvent(
							scannerContext.entityClass,
							identifierPropertyName,
							dialect.supportsSequences()
					));
					sendEvent(scannerContext, new HiLoOptimizerEvent(
							scannerContext.entityClass,
							scannerContext.entityPersister.getIdentifierPropertyName()
					));
				}

				// Runs after whichever generator branch matched, including none; a null identifier
				// getter skips the primitive-type check.
				final EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				final Getter identifierGetter = entityTuplizer.getIdentifierGetter();
				if (identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();
					if (identifierClass.isPrimitive()) {
						sendEvent(scannerContext, new PrimitiveIdentifierEvent(scannerContext.entityClass,
								scannerContext.entityPersister.getIdentifierPropertyName(),
								identifierClass)
						);
					}
				}
			}
		});
	}

	/**
	 * Reads the generator's private generationPlans list and each plan's subGenerator and injector
	 * fields by reflection; a null plan list or a plan missing either value is skipped. Afterwards
	 * it checks each property of the composite identifier for a primitive Java type.
	 */
	@SuppressWarnings("unchecked")
	private void scanCompositeIdentifierGenerator(
			final CompositeNestedGeneratedValueGenerator identifierGenerator,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				final EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				final List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(identifierGenerator,
								"generationPlans");

				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						final IdentifierGenerator subGenerator =
								(IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
						final Setter injector =
								(Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");
						if (subGenerator != null && injector != null) {
							// The injector's method name stands in for the property name in the
							// sub-generator's events.
							scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
						}
					}
				}

				// The identifier's own component type is taken first and is replaced by the
				// identifier mapper type when the tuplizer exposes one, so the mapper type wins
				// when both are component types; if neither is found, no primitive check runs.
				ComponentType componentType = null;

				final IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
				if (identifierProperty != null) {
					if (identifierProperty.getType() instanceof ComponentType) {
						componentType = (ComponentType) identifierProperty.getType();
					}
				}

				if (entityTuplizer instanceof AbstractEntityTuplizer) {
					final AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
					final Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
					if (identifierMapperType instanceof ComponentType) {
						componentType = (ComponentType) identifierMapperType;
					}
				}

				if (componentType != null) {
					final ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
					final String[] componentProperties = componentType.getPropertyNames();
					for (String componentProperty : componentProperties) {
						// Each component property name is turned into its index to fetch the
						// matching getter; properties without a getter are skipped.
						final int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
						final Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
						if (compositeIdentifierGetter != null) {
							Class identifierClass = compositeIdentifierGetter.getReturnType();
							if (identifierClass.isPrimitive()) {
								sendEvent(scannerContext, new PrimitiveIdentifierEvent(scannerContext.entityClass,
										componentProperty,
										identifierClass)
								);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Flags both the enhanced hi/lo optimizer and the legacy hi/lo optimizer; any other optimizer,
	 * or null, sends nothing.
	 */
	private void scanEntitySequenceBasedIdentifier(
			final Optimizer identifierOptimizer,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				if (identifierOptimizer instanceof HiLoOptimizer ||
						identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
					sendEvent(scannerContext, new HiLoOptimizerEvent(
							scannerContext.entityClass,
							scannerContext.entityPersister.getIdentifierPropertyName()
					));
				}
			}
		});
	}

	/**
	 * Routes each attribute by its runtime class to the association, basic or version scan;
	 * attributes of any other class are ignored.
	 */
	private void scanEntityAttribute(
			final NonIdentifierAttribute entityAttribute,
			final ScannerContext scannerContext) {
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

	/**
	 * Custom types are checked only for enum string storage, and large-object checks apply only to
	 * non-custom types; a custom type never reaches isLobType.
	 */
	private void scanEntityBasedBasicAttribute(
			final EntityBasedBasicAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				final Type attributeType = entityAttribute.getType();
				if(attributeType instanceof CustomType) {
					UserType userType = ((CustomType) attributeType).getUserType();
					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						int[] sqlTypes = enumType.sqlTypes();
						// Only the first SQL type of the enum mapping is compared; VARCHAR there
						// means the enum values are stored as character data.
						if(Types.VARCHAR == sqlTypes[0]) {
							sendEvent(scannerContext, new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
						}
					}
				} else if (isLobType(attributeType) && !entityAttribute.isLazy()) {

					// Updatability and the entity's dynamic-update flag travel with the event
					// alongside the eager large-column finding; lazily loaded large columns send
					// nothing.
					final boolean updatable = entityAttribute.isUpdateable();

					final boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

					sendEvent(scannerContext, new LargeColumnEvent(
							scannerContext.entityClass,
							entityAttribute.getName(),
							updatable,
							dynamicUpdate)
					);
				}
			}
		});
	}

	/**
	 * Sends the SQL Server foreign-key locking event only when the dialect is SQL Server 2005 or a
	 * subclass, the entity has at least one counted to-one association and dynamic update is off.
	 * For example, counts of 2 many-to-one and 0 one-to-one without MapsId pass the first test,
	 * and the event carries both numbers.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		// isAssignableFrom matches any dialect class derived from the SQL Server 2005 dialect, not
		// only that exact class.
		if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
			if (scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()) {
				final boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
				if (!dynamicUpdate) {
					sendEvent(scannerContext, new SqlServerForeignKeyLockingEvent(
							scannerContext.entityClass,
							scannerContext.associationInfo.manyToOneCount,
							scannerContext.associationInfo.oneToOneWithoutMapsIdCount
					));
				}
			}
		}
	}

	/**
	 * Classifies a type as large when its SQL descriptor is BLOB, CLOB, NCLOB, VARBINARY or
	 * LONGNVARCHAR; types that are not standard basic types return false.
	 */
	private boolean isLobType(Type attributeType) {
		if (attributeType instanceof AbstractStandardBasicType) {
			final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
			if (sqlTypeDescriptor instanceof BlobTypeDescriptor ||
					sqlTypeDescriptor instanceof ClobTypeDescriptor ||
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
	 * Runs fetching checks on every association, then classifies to-one associations and, for
	 * collections, element collections, one-to-many and many-to-many shapes, finishing with a
	 * null-default check on the collection field.
	 */
	private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// JOIN fetch mode counts as eager at once. Otherwise, for entity-valued
				// associations, the private eager field of the EntityType is read by reflection
				// and replaces the false value, and a target entity whose metamodel is not lazy
				// forces eager regardless.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				final AssociationType associationType = entityAttribute.getType();
				if (!eagerFetching && associationType instanceof EntityType) {
					final EntityType entityType = (EntityType) associationType;
					eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
					final Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
					if (joinable instanceof EntityPersister) {
						final EntityPersister joinableEntityPersister = (EntityPersister) joinable;
						if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
							eagerFetching = true;
						}
					}
				}
				if (eagerFetching) {
					sendEvent(scannerContext, new EagerFetchingEvent(
							scannerContext.entityClass,
							entityAttribute.getName()
					));
				}
				// Batch and subselect fetching apply only to collection attributes; both helpers
				// return false for to-one associations.
				if (usesBatchFetch(entityAttribute, scannerContext)) {
					sendEvent(scannerContext, new BatchFetchingEvent(
							scannerContext.entityClass,
							entityAttribute.getName()
					));
				}
				if (usesSubSelectFetch(entityAttribute, scannerContext)) {
					sendEvent(scannerContext, new SubSelectFetchingEvent(
							scannerContext.entityClass,
							entityAttribute.getName()
					));
				}

				// The to-one outcomes and the collection branch are mutually exclusive; a
				// one-to-one with MapsId matches no branch and is not counted.
				final ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
				if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
					sendEvent(scannerContext, new OneToOneWithoutMapsIdEvent(
							scannerContext.entityClass,
							entityAttribute.getName()
					));
					// These counters are read later by postScanEntity for the SQL Server check.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				} else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				} else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					final boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
					// The association type's private unwrapProxy field is read by reflection; an
					// event is sent unless the entity is bytecode-enhanced and the proxy is
					// unwrapped, and both flags go into the event.
					final boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");
					if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
						sendEvent(scannerContext, new OneToOneParentSideEvent(
								scannerContext.entityClass,
								entityAttribute.getName(),
								enhancedForLazyLoading,
								lazyToOneNoProxy)
						);
					}
				} else if (entityAttribute.getType().isCollectionType()) {
					// Collection attributes are resolved to their collection persister, which
					// supplies the extra-lazy, element, inverse and mutability information used
					// below.
					final CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();

					if(collectionPersister.isExtraLazy()) {
						sendEvent(scannerContext, new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
					}

					// Bag, list and id-bag collections get the list event, arrays the array event,
					// and every element collection additionally gets the generic element
					// collection event.
					if (isElementCollection(collectionPersister)) {
						if (isList(collectionPersister)) {
							sendEvent(scannerContext, new ElementCollectionListEvent(
									scannerContext.entityClass,
									entityAttribute.getName())
							);
						} else if (isArray(collectionPersister)) {
							sendEvent(scannerContext, new ElementCollectionArrayEvent(
									scannerContext.entityClass,
									entityAttribute.getName())
							);
						}
						sendEvent(scannerContext, new ElementCollectionEvent(
								scannerContext.entityClass,
								entityAttribute.getName())
						);
					} else if (collectionPersister.getElementType() instanceof ManyToOneType) {
						// Entity collections are either one-to-many owning sides without mappedBy
						// (join-column style), many-to-many persisters, or other mutable
						// collections checked for synchronization methods.
						if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
							sendEvent(scannerContext, new UnidirectionalOneToManyEvent(
									scannerContext.entityClass,
									entityAttribute.getName())
							);
						} else if (collectionPersister.isManyToMany()) {
							// Many-to-many persisters are split into genuine many-to-many
							// associations and unidirectional one-to-many associations that use a
							// join table.
							ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
									entityAttribute,
									collectionPersister,
									scannerContext);

							if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
								// A bag type here is a List mapping without an order column.
								if (entityAttribute.getType() instanceof BagType) {
									sendEvent(scannerContext, new ManyToManyListEvent(
											scannerContext.entityClass,
											entityAttribute.getName())
									);
								}

								// The cascade style is tested against the delete action, so both
								// REMOVE and ALL trigger the event.
								if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
									sendEvent(scannerContext, new ManyToManyCascadeRemoveEvent(
											scannerContext.entityClass,
											entityAttribute.getName())
									);
								}

								// For the inverse, mutable side, the child class is searched first
								// for add and remove methods that take the parent, then the parent
								// for ones that take the child; the event fires only when both
								// searches fail and reports the second search's missing flags.
								if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
									final Class parentEntityClass = scannerContext.entityClass;
									final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
									BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

									if (!bidirectionalSynchronizationMethodStatus.isValid()) {
										bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
										if (!bidirectionalSynchronizationMethodStatus.isValid()) {
											sendEvent(scannerContext, new BidirectionalSynchronizationEvent(
													scannerContext.entityClass,
													entityAttribute.getName(),
													childEntityClass,
													bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
													bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()));
										}
									}
								}
							} else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
								sendEvent(scannerContext, new UnidirectionalOneToManyJoinTableEvent(
										scannerContext.entityClass,
										entityAttribute.getName())
								);
							}
						} else if (collectionPersister.isMutable()) {
							// Any other mutable entity collection only has the parent class
							// searched for add and remove methods relating to the child class;
							// immutable collections are skipped.
							final Class parentEntityClass = scannerContext.entityClass;
							final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
									getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

							if (!bidirectionalSynchronizationMethodStatus.isValid()) {
								sendEvent(scannerContext, new BidirectionalSynchronizationEvent(
										scannerContext.entityClass,
										entityAttribute.getName(),
										childEntityClass,
										bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
										bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()));
							}
						}
					}

					// Runs for every collection attribute regardless of which classification
					// branch matched above.
					if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
						sendEvent(scannerContext, new NullCollectionEvent(
								scannerContext.entityClass,
								entityAttribute.getName())
						);
					}
				}
			}
		});
	}

	/**
	 * Picks the event from the JDBC type code of a standard basic version type: TIMESTAMP, INTEGER
	 * and BIGINT each have their own event; other codes and non-standard types send nothing.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				final Type versionType = versionProperty.getType();
				if (versionType instanceof AbstractStandardBasicType) {
					final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
					final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
					final int sqlType = sqlTypeDescriptor.getSqlType();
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
	 * Any element type that is not an entity, basic or embeddable, makes the collection an element
	 * collection.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bag, list and id-bag collection types are all treated as list-like.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		final CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof BagType || collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * A ManyToOneType flagged as logical one-to-one is WITH_MAPS_ID when the owning entity's
	 * foreign generator names this property or the association references the primary key, and
	 * WITHOUT_MAPS_ID when the generator is not foreign. For example, a one-to-one on an entity
	 * using a sequence generator yields WITHOUT_MAPS_ID.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		final AssociationType associationType = entityAttribute.getType();
		if (associationType instanceof ManyToOneType) {
			final ManyToOneType manyToOneType = (ManyToOneType) associationType;
			if (manyToOneType.isLogicalOneToOne()) {
				final IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
				if (identifierGenerator instanceof ForeignGenerator) {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
					if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
							manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				} else {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				}
			}
			// Plain many-to-one associations end here, and so do logical one-to-ones whose foreign
			// generator names another property and which do not reference the primary key.
			return ToOneAssociationType.MANY_TO_ONE;
		} else if (associationType instanceof OneToOneType) {
			final OneToOneType oneToOneType = (OneToOneType) associationType;
			// Only the side whose foreign key points back to the parent, the mappedBy side, counts
			// as PARENT_SIDE; other one-to-one types fall through to NOT_AVAILABLE.
			if (oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}
		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * True for an owning one-to-many with no mappedBy, meaning the child table's foreign key is
	 * managed from the collection side; null and empty mappedBy are treated alike.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() && !collectionPersister.isInverse() &&
				StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	/**
	 * True when the collection persister has a batch size above zero; a batch size of 0 or less,
	 * or a non-collection association, returns false.
	 */
	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		final org.hibernate.type.AssociationType associationType = entityAttribute.getType();
		if (associationType.isCollectionType()) {
			final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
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
	 * True when the collection persister loads by subselect; non-collection associations return
	 * false.
	 */
	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		final org.hibernate.type.AssociationType associationType = entityAttribute.getType();
		if (associationType.isCollectionType()) {
			final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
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
	 * No mappedBy means MANY_TO_MANY. Otherwise the element entity's collections are searched for
	 * one whose mappedBy names this attribute and whose joined table equals this attribute's; a
	 * match means MANY_TO_MANY. Failing that, a OneToMany annotation on the field or getter gives
	 * UNIDIRECTIONAL_ONE_TO_MANY, and a ManyToMany annotation or no annotation gives MANY_TO_MANY.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute,
																   CollectionPersister collectionPersister,
																   ScannerContext scannerContext) {
		String mappedByProperty = collectionPersister.getMappedByProperty();

		if (mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}

		// The cast requires many-to-many persisters reaching this point to be
		// BasicCollectionPersister instances, whose element persister describes the other side.
		final EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
		final EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

		for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
			if(otherSideAttribute.getType().isCollectionType()) {
				// Collection-typed attributes of the other side are expected to implement
				// AssociationAttributeDefinition, which exposes their collection persister.
				AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition) otherSideAttribute;
				CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition()
						.getCollectionPersister();
				if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
					final String tableName = entityAttribute.getType()
							.getAssociatedJoinable(scannerContext.sessionFactory)
							.getTableName();
					final String otherSideTableName = ((EntityBasedAssociationAttribute)otherSideAttribute).getType()
							.getAssociatedJoinable(scannerContext.sessionFactory)
							.getTableName();
					// Matching table names mean both sides use the same join table, i.e. one
					// bidirectional many-to-many.
					if(tableName.equals(otherSideTableName)) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		// Annotations are read from whichever reflective member backs the getter, so field access
		// and property access are both covered.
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
	 * The attribute name is turned into its metamodel index, and the tuplizer's getter at that
	 * index yields the backing Field or Method.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		final EntityPersister entityPersister = entityAttribute.getSource();
		final EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
		return entityTuplizer.getGetter(entityAttributeIndex).getMember();
	}

	/**
	 * Classification used by scanEntityBasedAssociationAttribute; NOT_AVAILABLE covers collections
	 * and to-one shapes that need no special handling.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE,
	}

	/**
	 * Each flag is true when ReflectionUtils finds no method on thisEntityClass with the given
	 * prefix relating to thatEntityClass.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass, Class thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
	}

	/**
	 * Detects a collection field left null after default construction of the sample entity.
	 * Returns false when no sample instance could be made or the mapped class has no field named
	 * after the attribute.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		final Object entity = scannerContext.entity;
		if (entity != null) {
			final Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
			if (attributeField != null) {
				final Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
				if (attributeDefaultValue == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Holds the outcome of one add/remove method search; the pair is valid only when both methods
	 * were found.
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
	 * Result of getManyToManyAssociationType; the unidirectional variant marks a OneToMany mapped
	 * through a join table.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY,
	}

	/**
	 * Per-entity state shared by all checks of one entity; created once per persister in scan.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		private final Object entity;
		/**
		 * Created with the context, so counts start at zero for each entity.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();

		@SuppressWarnings("unchecked")
		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// May be null, in which case isCollectionNullByDefault reports nothing for this
			// entity.
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		/**
		 * Counters incremented by the association scan and read by postScanEntity; either count
		 * above zero enables the SQL Server check.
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
	 * Dynamic-map entities all have Map as their class, so the event's private entityName field is
	 * set by reflection to the persister's entity name before sending; other events are sent
	 * unchanged.
	 */
	private void sendEvent(ScannerContext scannerContext, Event event) {
		if (event instanceof EntityMappingEvent) {
			EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
			if (entityMappingEvent.getEntityClass() == Map.class) {
				ReflectionUtils.setFieldValue(entityMappingEvent, "entityName",
						scannerContext.entityPersister.getEntityName());
			}
		}

		sender.send(event);
	}

	/**
	 * Overrides the inherited signature with a fixed constant.
	 */
	@Override
	public final int getSignature() {
		return -173352958;
	}
}
