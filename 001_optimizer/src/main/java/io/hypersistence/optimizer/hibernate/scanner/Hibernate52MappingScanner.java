/*
 * Walks every entity persister in the session factory's metamodel and turns mapping traits into
 * events for the sender. It covers the inheritance strategy, natural-id caching, identifier
 * generation, each non-identifier attribute (basic, version, to-one and collection associations)
 * and a final per-entity check. Each entity gets a fresh ScannerContext holding its persister,
 * metamodel, mapped class, a default-constructed instance and association counters. The to-one
 * checks increment those counters and postScanEntity reads them, so attribute scanning must come
 * before that call. Most checks are wrapped in Actions given to the inherited executor, and every
 * event leaves through sendEvent.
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
 * Keeps no per-entity fields of its own. Everything tied to one entity lives in ScannerContext, so
 * one scanner instance can walk the whole metamodel.
 */
public final class Hibernate52MappingScanner extends AbstractHibernate52Scanner {

	/**
	 * The executor, dialect and sender used throughout are inherited rather than declared here.
	 */
	public Hibernate52MappingScanner(ConfigContext context) {
		super(context);
	}

	@Override
	public final void scan() {
		// The whole pass is one Action. Inside it, each entity's checks are issued in a fixed
		// order: inheritance, cache, identifier, every attribute, then postScanEntity.
		executor.execute(new Action() {

			@Override
			public void execute() {
				// The map key is not used, because the persister carries its own entity name and
				// mapped class.
				for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters().entrySet()) {
					// A new context per entity resets the many-to-one and one-to-one counters.
					// Sharing one context across entities would carry counts into the next
					// entity's postScanEntity check.
					final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
					scanEntityInheritance(scannerContext);
					scanEntityCache(scannerContext);
					scanEntityIdentifier(scannerContext);

					// The identifier is not in this array and was handled by scanEntityIdentifier.
					// A version attribute can appear here and is routed to scanVersionProperty.
					final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

					for (NonIdentifierAttribute entityAttribute : entityAttributes) {
						scanEntityAttribute(entityAttribute, scannerContext);
					}

					// Must follow the attribute loop, because it reads the counters those
					// attribute scans increment.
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

				// Union-subclass persisters back table-per-class mappings. The event is sent only
				// when the persister reports itself as multi-table.
				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

					if (unionSubclassEntityPersister.isMultiTable()) {
						sendEvent(
							scannerContext,
							new TablePerClassInheritanceEvent(scannerContext.entityClass)
						);
					}
				} else if (entityPersister instanceof SingleTableEntityPersister){
					SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

					// Comparing root and own entity names limits the event to the hierarchy root.
					// A hierarchy of three entities with a string discriminator therefore yields
					// one event, not three.
					if (singleTableEntityPersister.getRootEntityName().equals(
							singleTableEntityPersister.getEntityName()) &&
                        singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
						sendEvent(
							scannerContext,
							new StringDiscriminatorTypeEvent(scannerContext.entityClass)
						);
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

				// An entity with no natural id is skipped whatever its cache settings. Only a
				// natural id without a natural-id cache is reported.
				if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
					sendEvent(
						scannerContext,
						new NaturalIdCacheEvent(scannerContext.entityClass)
					);
				}
			}
		});
	}

	private void scanEntityIdentifier(final ScannerContext scannerContext) {
		// Runs directly rather than inside an Action. It dispatches by generator kind: a
		// composite-nested generator is unpacked into its sub-generators, and anything else is
		// inspected as a single generator under the entity's identifier property name.
		EntityPersister entityPersister = scannerContext.entityPersister;
		IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
		} else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	/**
	 * Serves both simple ids and each sub-generator of a composite id, so identifierPropertyName
	 * is whatever name the caller gives the generated property. The generator checks form one
	 * if/else chain, so a generator sends only the events of its own branch. A null or
	 * unrecognised generator matches no branch, and only the primitive-identifier check below
	 * runs.
	 */
	private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
		executor.execute(new Action() {

			@Override
			public void execute() {
				// Post-insert generators get the id from the database after the INSERT. The
				// identity generator gets its own event carrying whether the dialect supports
				// sequences; any other post-insert generator gets the generic event.
				if (identifierGenerator instanceof AbstractPostInsertGenerator) {
					if(identifierGenerator instanceof IdentityGenerator) {
						sendEvent(
								scannerContext,
								new IdentityGeneratorEvent(scannerContext.entityClass, identifierPropertyName, identifierGenerator.getClass().getSimpleName(), dialect.supportsSequences())
						);
					} else {
						sendEvent(
								scannerContext,
								new PostInsertGeneratorEvent(scannerContext.entityClass, identifierPropertyName, identifierGenerator.getClass().getSimpleName())
						);
					}
				} else if (identifierGenerator instanceof SequenceStyleGenerator) {
					// Without sequence support, the sequence generator falls back to a table
					if(!dialect.supportsSequences()) {
						sendEvent(
								scannerContext,
								new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, false)
						);
					}
					// The optimizer check runs whether or not the table-fallback event was sent
					// just above.
					Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(
						identifierOptimizer,
						scannerContext
					);
				} else if (identifierGenerator instanceof TableGenerator) {
					// A table generator is always reported, with the dialect's sequence support
					// passed as a flag. Its optimizer is then checked exactly as in the sequence
					// case.
					sendEvent(
								scannerContext,
								new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences())
					);
					Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
					scanEntitySequenceBasedIdentifier(
							identifierOptimizer,
						scannerContext
					);
				} else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
					// This generator is reported as both table-backed and hi/lo, by sending both
					// events here instead of inspecting an optimizer.
					sendEvent(
								scannerContext,
								new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences())
					);
					sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName())
					);
				}

				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				Getter identifierGetter = entityTuplizer.getIdentifierGetter();

				// When there is no identifier getter, the primitive check is skipped.
				if (identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();

					// A field declared as long gives isPrimitive true and triggers the event,
					// while a Long field gives false and sends nothing.
					if(identifierClass.isPrimitive()) {
						sendEvent(
								scannerContext,
								new PrimitiveIdentifierEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName(), identifierClass)
						);
					}
				}
			}
		});
	}

	private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
		// Reads the generationPlans list and each plan's subGenerator and injector through
		// reflection on those field names. A null list, a null sub-generator or a null injector is
		// skipped without an event.
		executor.execute(new Action() {

			@Override
			public void execute() {
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
								identifierGenerator, "generationPlans"
						);

				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
								generationPlan, "subGenerator"
						);

						Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
								generationPlan, "injector"
						);

						if (subGenerator != null && injector != null) {
							// The injector's method name is used as the property name in the
							// sub-generator's events.
							scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
						}
					}
				}

				// Two sources can supply the composite type: the identifier property's own type,
				// and the tuplizer's identifier mapper type. When the mapper type is a component,
				// it overwrites the earlier value.
				ComponentType componentType = null;

				IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

				if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
					componentType = (ComponentType) identifierProperty.getType();
				}

				if (entityTuplizer instanceof AbstractEntityTuplizer) {
					AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

					Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

					if (identifierMapperType instanceof ComponentType ) {
						componentType = (ComponentType) identifierMapperType;
					}
				}

				if(componentType != null) {
					ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();

					String[] componentProperties = componentType.getPropertyNames();

					// Each component property name is turned into its index so the tuplizer's
					// getter for that slot can be inspected. For a composite of (long a, Long b),
					// one event is sent, for a.
					for (String componentProperty : componentProperties) {
						int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
						Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

						if(compositeIdentifierGetter != null) {
							Class identifierClass = compositeIdentifierGetter.getReturnType();

							if (identifierClass.isPrimitive()) {
								sendEvent(
										scannerContext,
										new PrimitiveIdentifierEvent(scannerContext.entityClass, componentProperty, identifierClass)
								);
							}
						}
					}
				}
			}
		});
	}

	private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
		executor.execute(new Action() {

			@Override
			public void execute() {
				// Only the two hi/lo style optimizers produce an event. Any other optimizer, and a
				// null optimizer, produce none.
				if (identifierOptimizer instanceof HiLoOptimizer ||
					identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
					sendEvent(
							scannerContext,
							new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName())
					);
				}
			}
		});
	}

	private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(new Action() {

			@Override
			public void execute() {
				// Dispatches on the attribute's class. An attribute that is none of these three
				// kinds is ignored.
				if (entityAttribute instanceof EntityBasedAssociationAttribute) {
					scanEntityBasedAssociationAttribute(
							(EntityBasedAssociationAttribute) entityAttribute, scannerContext
					);
				} else if (entityAttribute instanceof EntityBasedBasicAttribute) {
					scanEntityBasedBasicAttribute(
							(EntityBasedBasicAttribute) entityAttribute, scannerContext
					);
				}  else if (entityAttribute instanceof VersionProperty) {
					scanVersionProperty(
							(VersionProperty) entityAttribute, scannerContext
					);
				}
			}
		});
	}

	private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(new Action() {

			@Override
			public void execute() {
				// Two separate checks apply: an enum mapped through a CustomType wrapping
				// EnumType, and eagerly loaded large columns.
				Type attributeType = entityAttribute.getType();

				if (attributeType instanceof CustomType) {
					UserType userType = ((CustomType) attributeType).getUserType();
					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						// Only the first SQL type is examined, since an enum maps to one column.
						// VARCHAR there means the enum is stored by name rather than by ordinal.
						int[] sqlTypes = enumType.sqlTypes();
						if (Types.VARCHAR == sqlTypes[0]) {
							sendEvent(
									scannerContext,
									new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName())
							);
						}
					}
				} else if(isLobType(attributeType) && !entityAttribute.isLazy()) {
					// Both flags go into the event, because whether the large column appears in
					// every UPDATE depends on its updatability and on dynamic update.
					boolean updatable = entityAttribute.isUpdateable();
					boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
					sendEvent(
						scannerContext,
						new LargeColumnEvent(scannerContext.entityClass, entityAttribute.getName(), updatable, dynamicUpdate)
					);
				}
			}
		});
	}

	private void postScanEntity(final ScannerContext scannerContext) {
		// isAssignableFrom also matches dialect subclasses, so any dialect extending
		// SQLServer2005Dialect takes this path. Like the identifier dispatch, this check is not
		// wrapped in an Action.
		if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
			// Fires when the entity has at least one many-to-one or one-to-one-without-MapsId
			// association and dynamic update is off. For example, two many-to-one associations and
			// one such one-to-one send a single event carrying the counts 2 and 1.
			if (scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
				!scannerContext.entityMetamodel.isDynamicUpdate()) {
				sendEvent(
					scannerContext,
					new SqlServerForeignKeyLockingEvent(scannerContext.entityClass, scannerContext.associationInfo.manyToOneCount, scannerContext.associationInfo.oneToOneWithoutMapsIdCount)
				);
			}
		}
	}

	private boolean isLobType(Type attributeType) {
		// Classifies by SQL type descriptor, not by Java type. BLOB, CLOB, NCLOB, VARBINARY and
		// LONGNVARCHAR count as large, so a byte[] mapped to VARBINARY qualifies, while types that
		// are not AbstractStandardBasicType never do.
		if(attributeType instanceof AbstractStandardBasicType) {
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

	private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		// Runs independent checks on one association: eager, batch and subselect fetching, then a
		// single chain that classifies to-one kinds and collections. The null-collection default
		// check runs for collections only.
		executor.execute(new Action() {

			@Override
			public void execute() {
				// A JOIN fetch mode counts as eager on its own. Otherwise entity-typed
				// associations are examined further.
				boolean eagerFetching = (entityAttribute.getFetchMode() == FetchMode.JOIN);

				AssociationType associationType = entityAttribute.getType();

				if (!eagerFetching && (associationType instanceof EntityType)) {
					EntityType entityType = (EntityType) associationType;

					// Replaces the false from the fetch-mode test with the eager flag read by
					// reflection from the entity type.
					eagerFetching = (Boolean) ReflectionUtils.getFieldValue(
							entityType,
							"eager"
					);

					Joinable joinable = entityType.getAssociatedJoinable(
							scannerContext.entityPersister.getFactory()
					);

					if (joinable instanceof EntityPersister) {
						EntityPersister joinableEntityPersister = (EntityPersister) joinable;

						// A to-one declared lazy is still counted as eager when the target entity
						// itself is not lazy, because no proxy can stand in for it.
						if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
							eagerFetching = true;
						}
					}
				}

				if (eagerFetching) {
					sendEvent(
						scannerContext,
						new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
					);
				}

				// The batch and subselect tests only ever succeed for collections, and both can
				// fire for the same attribute.
				if(usesBatchFetch(entityAttribute, scannerContext)) {
					sendEvent(
							scannerContext,
							new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
					);
				}

				if(usesSubSelectFetch(entityAttribute, scannerContext)) {
					sendEvent(
							scannerContext,
							new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
					);
				}

				// Any to-one kind other than NOT_AVAILABLE is handled first.
				// ONE_TO_ONE_WITH_MAPS_ID matches no branch and fails the collection test below,
				// so it sends nothing.
				ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

				if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
					sendEvent(
						scannerContext,
						new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName())
					);
					// These counters feed postScanEntity. One-to-ones with MapsId are not counted.
					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				} else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				}
				else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					// A parent-side one-to-one loads lazily only with bytecode enhancement plus
					// the no-proxy flag, which is read from the unwrapProxy field. The event is
					// skipped only when both hold; enhancement with a proxy still sends it.
					boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
					boolean lazyToOneNoProxy =  Boolean.valueOf((Boolean) ReflectionUtils.getFieldValue(
							associationType,
							"unwrapProxy"
					));

					if(!(enhancedForLazyLoading && lazyToOneNoProxy)) {
						sendEvent(
							scannerContext,
							new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy)
						);
					}
				}
				else if (entityAttribute.getType().isCollectionType()) {
					CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();

					if (collectionPersister.isExtraLazy()) {
						sendEvent(
							scannerContext,
							new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
						);
					}

					// Any collection whose element is not an entity counts here, whether basic
					// values or embeddables. Bags, lists and id-bags send the list event, arrays
					// send the array event, and every element collection also sends the general
					// event, so a List<String> yields two events.
					if(isElementCollection(collectionPersister)) {
						if(isList(collectionPersister)) {
							sendEvent(
									scannerContext,
									new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName())
							);
						}
						else if(isArray(collectionPersister)) {
							sendEvent(
									scannerContext,
									new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName())
							);
						}
						sendEvent(
								scannerContext,
								new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
						);
					} else {
						// Entity collections whose element type is not a ManyToOneType skip all
						// the association checks below.
						if (collectionPersister.getElementType() instanceof ManyToOneType) {
							// An owning one-to-many with no mappedBy is tested before the
							// many-to-many branch. Such a collection is therefore never passed to
							// getManyToManyAssociationType.
							if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
								sendEvent(
										scannerContext,
										new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName())
								);
							}
							else if (collectionPersister.isManyToMany()) {
								// Join-table collections are split into true many-to-many and
								// unidirectional one-to-many; each kind gets different events.
								ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
										entityAttribute, collectionPersister, scannerContext
								);

								if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
									// A bag is a list without an order column, so only unordered
									// many-to-many lists get this event.
									if (entityAttribute.getType() instanceof BagType) {
										sendEvent(
												scannerContext,
												new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName())
										);
									}

									// doCascade(DELETE) is true when the cascade style includes
									// removal, as with REMOVE or ALL.
									if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
										sendEvent(
												scannerContext,
												new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName())
										);
									}

									// Only the inverse side of a mutable many-to-many is checked.
									// The child class is searched for helpers first, then the
									// parent, and the event fires only when neither has both add
									// and remove methods. The missing-method flags come from the
									// parent-side search.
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
								} else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
									sendEvent(
										scannerContext,
										new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName())
									);
								}
							} else if (collectionPersister.isMutable()) {
								// Reached by mutable one-to-many collections that are inverse or
								// declare mappedBy. Only the parent class is searched for add and
								// remove helpers.
								Class parentEntityClass = scannerContext.entityClass;
								Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

								BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
										parentEntityClass, childEntityClass
								);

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

					// Runs for every collection, whichever branch above was taken.
					if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
						sendEvent(
							scannerContext,
							new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
						);
					}
				}
			}
		});
	}

	private void scanVersionProperty(
			final VersionProperty versionProperty,
			final ScannerContext scannerContext) {

		executor.execute(new Action() {

			@Override
			public void execute() {
				// Classifies by the JDBC type code of the version column. TIMESTAMP, INTEGER and
				// BIGINT each have their own event, and any other code sends nothing.
				Type versionType = versionProperty.getType();

				if (versionType instanceof AbstractStandardBasicType) {
					AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;

					SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

					int sqlType = sqlTypeDescriptor.getSqlType();

					if (Types.TIMESTAMP == sqlType) {
						sendEvent(
								scannerContext,
								new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName())
						);
					} else if (Types.INTEGER == sqlType) {
						sendEvent(
								scannerContext,
								new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName())
						);
					} else if (Types.BIGINT == sqlType) {
						sendEvent(
								scannerContext,
								new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName())
						);
					}
				}
			}
		});
	}

	private boolean isElementCollection(CollectionPersister collectionPersister) {
		// Anything whose element type is not an entity counts, so both basic values and
		// embeddables qualify.
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		// Bags, lists and id-bags all appear as a List in Java, which is why they share one check.
		return collectionType instanceof BagType ||
				collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * For a ManyToOneType that is a logical one-to-one, the result is WITHOUT_MAPS_ID unless the
	 * entity's id comes from a ForeignGenerator. A ForeignGenerator gives WITH_MAPS_ID when its
	 * property name matches this association or the association references the primary key.
	 * Otherwise the result falls through to MANY_TO_ONE, as does every plain many-to-one.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();

		if(associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;

			if(manyToOneType.isLogicalOneToOne()) {
				IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();

				if(!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				} else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

					// An id generated from property post, on an association also named post, gives
					// WITH_MAPS_ID.
					if(foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
					   manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		} else if(associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;

			// Only one-to-ones with a TO_PARENT foreign-key direction are candidates. A non-empty
			// mappedBy on the JPA annotation then marks the parent side.
			if(oneToOneType.isOneToOne() &&
			   oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				// The annotation is read from whichever member the getter wraps, so both field and
				// property access work. A member of another kind, or no annotation, ends in
				// NOT_AVAILABLE.
				Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
				OneToOne oneToOneAnnotation = null;

				if(entityAttributeMember instanceof Field) {
					Field entityAttributeField = (Field) entityAttributeMember;
					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				} else if(entityAttributeMember instanceof Method) {
					Method entityAttributeMethod  = (Method) entityAttributeMember;
					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}

				if(oneToOneAnnotation != null && !oneToOneAnnotation.mappedBy().isEmpty()) {
					return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
				}
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		// All three tests must hold. A one-to-many that is inverse or names a mappedBy property is
		// treated as bidirectional instead.
		return collectionPersister.isOneToMany() &&
				!collectionPersister.isInverse() &&
				StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();

		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if(joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				// Only a configured size of 1 or more is reported; 0 or less is not.
				if (collectionPersister.getBatchSize() > 0) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();

		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

			if(joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

				// Reported when the collection persister says it can be loaded by subselect.
				if (collectionPersister.isSubselectLoadable()) {
					return true;
				}
			}
		}

		return false;
	}

	private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {

		// Without mappedBy the collection is the owning side and counts as many-to-many. Otherwise
		// the element entity is searched for a collection mapped by this attribute with the same
		// table. Failing that, the JPA annotation on the member decides, and the default is
		// many-to-many.
		String mappedByProperty = collectionPersister.getMappedByProperty();

		if(mappedByProperty == null)  {
			return ManyToManyAssociationType.MANY_TO_MANY;
		}

		// Join-table collections use BasicCollectionPersister, whose element persister is the
		// entity on the other side.
		EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();

		EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

		for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
			if(otherSideAttribute.getType().isCollectionType()) {
				AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition) otherSideAttribute;
				CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();

				if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
					String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
					String otherSideTableName = ((EntityBasedAssociationAttribute)otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();

					// Both sides of one many-to-many share the join table, so equal joinable table
					// names confirm that the two collections pair up.
					if(tableName.equals(otherSideTableName)) {
						return ManyToManyAssociationType.MANY_TO_MANY;
					}
				}
			}
		}

		// No matching collection pairs with this one. Here a OneToMany annotation means a
		// unidirectional one-to-many with a join table.
		Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

		if(entityAttributeMember instanceof Field) {
			Field entityAttributeField = (Field) entityAttributeMember;
			if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		} else if(entityAttributeMember instanceof Method) {
			Method entityAttributeMethod  = (Method) entityAttributeMember;
			if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		// Finds the attribute's index in the source entity's metamodel, asks that entity's
		// tuplizer for the getter at the same index, and returns the Field or Method it wraps.
		// This relies on the metamodel and the tuplizer sharing property order.
		EntityPersister entityPersister = entityAttribute.getSource();

		EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();

		int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(
				entityAttribute.getName()
		);

		return entityTuplizer.getGetter(
				entityAttributeIndex
		).getMember();
	}

	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass, Class thatEntityClass) {

		// ReflectionUtils searches thisEntityClass for add- and remove-prefixed methods related to
		// thatEntityClass, and an empty result marks that helper as missing. For example, Post
		// with addComment(Comment) but no removeComment gives add false, remove true, and the
		// status is invalid.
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

	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		// Checks the default-constructed instance from ScannerContext. A null instance, or no
		// field with the attribute's name, returns false; a null field value right after
		// construction returns true.
		Object entity = scannerContext.entity;

		if (entity != null) {
			Field attributeField = ReflectionUtils.getFieldOrNull(
					scannerContext.entityClass, entityAttribute.getName()
			);

			if (attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(
						entity, attributeField
				);

				if(attributeDefaultValue == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The two outcomes of getManyToManyAssociationType for join-table collections.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * NOT_AVAILABLE covers collections and any to-one the classification does not recognise.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Records which helper methods one class lacks. isValid is true only when both add and remove
	 * exist.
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
	 * Per-entity state built once in scan and passed to every check for that entity.
	 */
	private static final class ScannerContext {

		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		/**
		 * May be null, in which case the null-collection check reports nothing for this entity.
		 */
		private final Object entity;

		/**
		 * The only part of the context that changes during a scan.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			// Building the instance runs the entity's constructor and field initialisers, which is
			// how default collection values become visible to isCollectionNullByDefault.
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		static class AssociationInfo {
			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				// True as soon as either count is at least 1.
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}

	private void sendEvent(ScannerContext scannerContext, Event event) {
		// Every event passes through here. Only entity-mapping events for map-based entities are
		// altered, by writing the entity name into their entityName field through reflection; all
		// others reach the sender unchanged.
		if(event instanceof EntityMappingEvent) {
			EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;

			// Map-based entities have no dedicated class, so the entity name identifies them
			if(entityMappingEvent.getEntityClass() == Map.class) {
				ReflectionUtils.setFieldValue(
						entityMappingEvent,
						"entityName",
						scannerContext.entityPersister.getEntityName()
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
