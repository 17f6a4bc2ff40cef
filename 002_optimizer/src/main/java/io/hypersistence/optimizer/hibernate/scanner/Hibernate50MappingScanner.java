/*
 * Walks every entity persister in the Hibernate session factory and inspects its mapping metadata.
 * For each mapping pattern it detects, it sends an event through the inherited sender; the
 * patterns cover inheritance, natural-id caching, identifier generation, basic and version
 * attributes, to-one associations and collections. Each entity gets its own ScannerContext holding
 * its persister, metamodel, mapped class, a reflectively created probe instance and counters for
 * to-one associations. Per entity the order is inheritance, cache, identifier, each non-identifier
 * attribute, and finally postScanEntity. That last step reads the counters the attribute scans
 * increment, so it has to come after them.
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
 * A Mapping scanner for Hibernate 5.
 *
 */
public final class Hibernate50MappingScanner extends AbstractHibernate50Scanner {

	/**
	 * The executor, sender and dialect used throughout are not declared here and are inherited
	 * from the base scanner that receives this context.
	 */
	public Hibernate50MappingScanner(ConfigContext context) {
		super(context);
	}

	/**
	 * The whole run is one Action handed to the executor, and each per-entity check is wrapped in
	 * a nested Action of its own.
	 */
	@Override
	public final void scan() {
		executor.execute(new Action() {
			@Override
			public void execute() {
				for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory()
						.getEntityPersisters().entrySet()) {
					// A fresh context per entity means the association counters start at zero for
					// every entity, so one entity's to-one counts never leak into another's SQL
					// Server check.
					ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

					scanEntityInheritance(scannerContext);
					scanEntityCache(scannerContext);
					scanEntityIdentifier(scannerContext);

					// getProperties yields only non-identifier attributes, which is why the
					// identifier is scanned separately just above.
					NonIdentifierAttribute[] entityAttributes =
							scannerContext.entityMetamodel.getProperties();

					for (NonIdentifierAttribute entityAttribute : entityAttributes) {
						scanEntityAttribute(entityAttribute, scannerContext);
					}
					// Must stay after the attribute loop, because it reads manyToOneCount and
					// oneToOneWithoutMapsIdCount, which scanEntityBasedAssociationAttribute
					// increments.
					postScanEntity(scannerContext);
				}
			}
		});
	}

	/**
	 * Reports table-per-class hierarchies that span several tables, and string discriminators on
	 * single-table roots. Any other persister kind produces nothing.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;

				if (entityPersister instanceof UnionSubclassEntityPersister) {
					UnionSubclassEntityPersister unionSubclassEntityPersister =
							(UnionSubclassEntityPersister) entityPersister;

					if (unionSubclassEntityPersister.isMultiTable()) {
						sender.send(
								new TablePerClassInheritanceEvent(
										scannerContext.entityClass
								)
						);
					}
				} else if (entityPersister instanceof SingleTableEntityPersister) {
					SingleTableEntityPersister singleTableEntityPersister =
							(SingleTableEntityPersister) entityPersister;

					// Only the root entity is checked, where the root name equals its own name. A
					// hierarchy with three subclasses therefore yields one discriminator event
					// rather than four.
					if (singleTableEntityPersister.getRootEntityName().equals(
							singleTableEntityPersister.getEntityName())) {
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

	/**
	 * Fires when the entity declares a natural identifier but no natural-id cache, and stays
	 * silent otherwise.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityPersister entityPersister = scannerContext.entityPersister;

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
	 * Runs directly rather than inside an Action, and only picks the path. A composite generator
	 * fans out to its nested sub-generators, while any other generator, including null, takes the
	 * basic path.
	 */
	private void scanEntityIdentifier(ScannerContext scannerContext) {
		final EntityPersister entityPersister = scannerContext.entityPersister;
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
	 * Classifies one identifier generator. Post-insert generators split into identity and other
	 * post-insert events, and sequence-style and table generators also have their optimizer
	 * checked. Whatever the generator, the entity's identifier getter is then tested for a
	 * primitive return type. The composite path calls this once per sub-generator with that
	 * sub-generator's property name.
	 */
	private void scanBasicIdentifierGenerator(
			final IdentifierGenerator identifierGenerator,
			final String identifierPropertyName,
			final ScannerContext scannerContext) {

		executor.execute(new Action() {
			@Override
			public void execute() {

				if (identifierGenerator instanceof AbstractPostInsertGenerator) {
					if (identifierGenerator instanceof IdentityGenerator) {

						// The event carries whether the dialect supports sequences, so an identity
						// column can be reported together with the availability of an alternative.
						sender
								.send(
										new IdentityGeneratorEvent(
												scannerContext.entityClass,
												identifierPropertyName,
												identifierGenerator.getClass().getSimpleName(),
												dialect.supportsSequences()
										)
								);
					} else {
						sender
								.send(
										new PostInsertGeneratorEvent(
												scannerContext.entityClass,
												identifierPropertyName,
												identifierGenerator.getClass().getSimpleName()
										)
								);
					}
				} else if (identifierGenerator instanceof SequenceStyleGenerator) {
					// A sequence-style generator on a dialect without sequences is reported as a
					// table generator, passing false as the sequence-support flag.
					if (!dialect.supportsSequences()) {
						sender
								.send(
										new TableGeneratorEvent(
												scannerContext.entityClass,
												identifierPropertyName,
												false
										)
								);
					}

					Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();

					// The optimizer is checked in a separate Action. A null optimizer simply
					// matches neither HiLo class.
					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				} else if (identifierGenerator instanceof TableGenerator) {
					// A table generator is always reported, and the flag records whether the
					// dialect could have used sequences instead.
					sender
							.send(
									new TableGeneratorEvent(
											scannerContext.entityClass,
											identifierPropertyName,
											dialect.supportsSequences()
									)
							);
					Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();

					scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
				}

				// This check uses the entity tuplizer's identifier getter, not
				// identifierPropertyName, so it runs the same way for every generator branch
				// above, including none matching.
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
				Getter identifierGetter = entityTuplizer.getIdentifierGetter();

				// Without an identifier getter there is no type to inspect, so the primitive check
				// is skipped.
				if (identifierGetter != null) {
					Class identifierClass = identifierGetter.getReturnType();

					if (identifierClass.isPrimitive()) {
						sender
								.send(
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
	 * Handles generators for composite identifiers. Their private generation plans are read by
	 * reflection, and each sub-generator is scanned as a basic generator. Then every property of
	 * the identifier component is tested for a primitive getter type.
	 */
	private void scanCompositeIdentifierGenerator(
			final CompositeNestedGeneratedValueGenerator identifierGenerator,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

				// The plan list, sub-generator and injector are private fields read reflectively,
				// and each result is null-checked. A plan lacking either its sub-generator or
				// injector is skipped rather than failing.
				List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
						(List)
								ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");

				if (generationPlans != null) {
					for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
						IdentifierGenerator subGenerator =
								(IdentifierGenerator)
										ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");

						Setter injector =
								(Setter)
										ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

						if (subGenerator != null && injector != null) {
							// The injector's setter method name stands in as the property name
							// reported by the events for this sub-generator.
							scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
						}
					}
				}

				// The component type is first taken from the identifier property. The tuplizer's
				// identifier mapper type is then checked and, when it is a ComponentType,
				// overrides it, because it is assigned second.
				ComponentType componentType = null;

				IdentifierProperty identifierProperty =
						scannerContext.entityMetamodel.getIdentifierProperty();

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
						// The index is resolved by name so that the tuplizer's getter for that
						// same component property is used. The event then names the component
						// property, for example a primitive long field inside the embedded id.
						int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
						Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

						if (compositeIdentifierGetter != null) {
							Class identifierClass = compositeIdentifierGetter.getReturnType();

							if (identifierClass.isPrimitive()) {
								sender
										.send(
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
	 * Reports the HiLo and legacy HiLo optimizers. Any other optimizer, or null, produces no
	 * event.
	 */
	private void scanEntitySequenceBasedIdentifier(
			final Optimizer identifierOptimizer,
			final ScannerContext scannerContext) {

		executor.execute(new Action() {
			@Override
			public void execute() {
				if (identifierOptimizer instanceof HiLoOptimizer ||
						identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {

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
	 * Routes one attribute by its runtime class to the association, basic or version scanner. An
	 * attribute matching none of the three is ignored.
	 */
	private void scanEntityAttribute(
			final NonIdentifierAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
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
					scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
				}
			}
		});
	}

	/**
	 * Looks at enums stored through a CustomType and at large-object columns. Other basic types
	 * produce no event.
	 */
	private void scanEntityBasedBasicAttribute(
			final EntityBasedBasicAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				Type attributeType = entityAttribute.getType();

				if (attributeType instanceof CustomType) {
					UserType userType = ((CustomType) attributeType).getUserType();

					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;

						int[] sqlTypes = enumType.sqlTypes();

						// Only the first SQL type code is read. VARCHAR there means the enum is
						// stored by its name rather than its ordinal.
						if (Types.VARCHAR == sqlTypes[0]) {
							sender.send(
									new EnumTypeStringEvent(
											scannerContext.entityClass,
											entityAttribute.getName()
									)
							);
						}
					}
				} else if (isLobType(attributeType)) {
					// Only eagerly loaded large columns are reported. The updatable and
					// dynamic-update flags travel with the event so it can tell whether the column
					// is rewritten on every update.
					if (!entityAttribute.isLazy()) {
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
			}
		});
	}

	/**
	 * Runs outside any Action, after all attributes. It fires only for SQLServer2005Dialect or a
	 * subclass, when the entity has at least one many-to-one or one-to-one without MapsId, and
	 * when dynamic update is off. For example, counts of 2 and 0 send an event carrying 2 and 0.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		if (
				SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) &&
						scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()) {

			if (!scannerContext.entityMetamodel.isDynamicUpdate()) {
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

	/**
	 * Returns true only for standard basic types whose SQL descriptor is one of the five listed
	 * large-object or long-binary descriptors. Custom types and other kinds always yield false.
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
	 * Scans one association attribute. It checks eager, batch and subselect fetching first, then
	 * the to-one classification, and otherwise the collection checks. Along the way it increments
	 * the to-one counters that postScanEntity later reads.
	 */
	private void scanEntityBasedAssociationAttribute(
			final EntityBasedAssociationAttribute entityAttribute,
			final ScannerContext scannerContext) {
		executor.execute(new Action() {
			@Override
			public void execute() {
				// JOIN fetch mode already means eager. Only when it does not, and the association
				// points to an entity, is the private eager flag read reflectively, and eagerness
				// is forced when the target entity's metamodel is not lazy.
				boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
				AssociationType associationType = entityAttribute.getType();

				if (!eagerFetching && associationType instanceof EntityType) {
					EntityType entityType = (EntityType) associationType;
					eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

					Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());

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
				// Batch and subselect fetching are reported independently, so one collection can
				// produce both events.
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
				ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

				// Among the to-one kinds, a one-to-one without MapsId sends an event and bumps its
				// counter, and a many-to-one only bumps its counter. A parent-side one-to-one is
				// checked for lazy loading. WITH_MAPS_ID and NOT_AVAILABLE fall through to the
				// collection test, which is false for to-one types.
				if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
					sender.send(
							new OneToOneWithoutMapsIdEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							)
					);

					scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
				} else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
					scannerContext.associationInfo.manyToOneCount++;
				} else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
					boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
					boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

					// Reported unless both bytecode enhancement and the no-proxy flag are on. For
					// example, enhanced true with unwrapProxy false still sends the event,
					// carrying both flags.
					if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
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
					CollectionPersister collectionPersister = entityAttribute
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

					// Element collections are reported in every case, and list-like or array ones
					// also get their specific event first. Entity collections whose element type
					// is ManyToOneType go through the one-to-many and many-to-many checks below.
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
							ManyToManyAssociationType manyToManyAssociationType =
									getManyToManyAssociationType(
											entityAttribute,
											collectionPersister,
											scannerContext
									);

							if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
								if (entityAttribute.getType() instanceof BagType) {
									sender.send(
											new ManyToManyListEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}
								if (entityAttribute
										.getCascadeStyle()
										.doCascade(CascadingActions.DELETE)) {
									sender.send(
											new ManyToManyCascadeRemoveEvent(
													scannerContext.entityClass,
													entityAttribute.getName()
											)
									);
								}
								// Synchronization methods are looked for first on the child class,
								// taking the parent type, and then on the parent class. The event
								// is sent only when neither side has both an add and a remove
								// method, and it reports what the parent lacks.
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
							Class parentEntityClass = scannerContext.entityClass;
							Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

							BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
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

					// Applies to every collection attribute, including element collections, and
					// depends on the probe instance created in ScannerContext.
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
	 * Classifies the version attribute by its JDBC type code: TIMESTAMP, INTEGER or BIGINT each
	 * send their own event. Other codes and non-standard basic types send nothing.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {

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
	 * Anything whose element is not an entity counts, so collections of basic values and of
	 * embeddables are both element collections.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();

		// Bags, lists and identifier bags are all treated as list-like, so a java.util.List mapped
		// as a bag still yields the list event.
		return collectionType instanceof BagType ||
				collectionType instanceof ListType ||
				collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();

		if (associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;

			if (manyToOneType.isLogicalOneToOne()) {
				IdentifierGenerator identifierGenerator =
						entityAttribute.getSource().getIdentifierGenerator();

				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				} else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

					// A foreign generator counts as MapsId when it targets this property or the
					// association references the primary key. If neither holds, control falls out
					// to MANY_TO_ONE.
					if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
							manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}

			return ToOneAssociationType.MANY_TO_ONE;
		} else if (associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;

			if (oneToOneType.isOneToOne()) {

				Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

				OneToOne oneToOneAnnotation = null;

				if (entityAttributeMember instanceof Field) {
					Field entityAttributeField = (Field) entityAttributeMember;

					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				} else if (entityAttributeMember instanceof Method) {
					Method entityAttributeMethod = (Method) entityAttributeMember;

					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}

				if (oneToOneAnnotation != null) {
					// For example, @OneToOne(mappedBy = "post") gives PARENT_SIDE_ONE_TO_ONE,
					// while an empty mappedBy gives ONE_TO_ONE_WITH_MAPS_ID. With no annotation on
					// the field or getter, the result is NOT_AVAILABLE.
					return !oneToOneAnnotation.mappedBy().isEmpty() ?
							ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE :
							ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;

				}
			}
		}
		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * True only for a non-inverse one-to-many whose mappedBy property is null or empty.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		if (!collectionPersister.isOneToMany() || collectionPersister.isInverse()) {
			return false;
		}

		return StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	/**
	 * Only collection associations can qualify. Any positive batch size counts, so a batch size of
	 * 10 returns true and 0 returns false.
	 */
	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute,
								   ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
			if (joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister =
						(AbstractCollectionPersister) joinable;
				if (collectionPersister.getBatchSize() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mirrors usesBatchFetch but tests whether the collection persister is subselect-loadable.
	 */
	private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute,
									   ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
			if (joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister =
						(AbstractCollectionPersister) joinable;
				if (collectionPersister.isSubselectLoadable()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decides whether a many-to-many persister backs a real many-to-many or a unidirectional
	 * one-to-many with a join table. A null mappedBy means the owning side, which is MANY_TO_MANY.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(
			EntityBasedAssociationAttribute entityAttribute,
			CollectionPersister collectionPersister,
			ScannerContext scannerContext) {

		String mappedByProperty = collectionPersister.getMappedByProperty();

		if (mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		} else {
			EntityPersister otherSideEntityPersister =
					((BasicCollectionPersister) collectionPersister)
							.getElementPersister();

			EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

			// Each collection attribute of the element entity is examined. If one names this
			// attribute as its mappedBy and both sides resolve to the same table, the association
			// is a true many-to-many.
			for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
				if (otherSideAttribute.getType().isCollectionType()) {
					AssociationAttributeDefinition otherSideAssociationAttributeDefinition =
							(AssociationAttributeDefinition) otherSideAttribute;
					CollectionPersister otherSideCollectionPersister =
							otherSideAssociationAttributeDefinition
									.toCollectionDefinition().getCollectionPersister();

					if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
						String tableName =
								entityAttribute
										.getType()
										.getAssociatedJoinable(scannerContext.sessionFactory)
										.getTableName();
						String otherSideTableName =
								((EntityBasedAssociationAttribute) otherSideAttribute)
										.getType()
										.getAssociatedJoinable(scannerContext.sessionFactory)
										.getTableName();

						if (tableName.equals(otherSideTableName)) {
							return ManyToManyAssociationType.MANY_TO_MANY;
						}
					}
				}
			}

			// When no matching other side is found, the @OneToMany or @ManyToMany annotation on
			// the field or getter decides. If neither annotation is present, the result defaults
			// to MANY_TO_MANY.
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
	}

	/**
	 * Finds the getter at the attribute's index in its source entity's metamodel and returns the
	 * reflective member behind it, either a Field or a Method. Callers branch with instanceof, so
	 * any other member kind or null matches neither branch.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = entityAttribute.getSource();
		EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		int entityAttributeIndex =
				entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
		return
				entityTuplizer.getGetter(entityAttributeIndex)
						.getMember();
	}

	/**
	 * Searches thisEntityClass for methods beginning with add and with remove, filtered by
	 * thatEntityClass. An empty result sets the corresponding missing flag.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
			Class thisEntityClass,
			Class thatEntityClass) {

		return new BidirectionalSynchronizationMethodStatus(
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
				ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
	}

	/**
	 * Reads the attribute's field from the freshly constructed probe instance and returns true
	 * when it is null. It returns false when no probe instance or no field with the attribute's
	 * name exists.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;

		if(entity != null) {
			Field attributeField = ReflectionUtils.getFieldOrNull(
				scannerContext.entityClass,
				entityAttribute.getName()
			);

			if (attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);

				if(attributeDefaultValue == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Pairs the two missing-method flags for one class.
	 */
	private static final class BidirectionalSynchronizationMethodStatus {
		private final boolean addMethodMissing;
		private final boolean removeMethodMissing;

		BidirectionalSynchronizationMethodStatus(
				boolean addMethodMissing,
				boolean removeMethodMissing) {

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
		 * Valid only when both an add and a remove method were found, so a class with add but no
		 * remove is invalid.
		 */
		boolean isValid() {
			return !addMethodMissing && !removeMethodMissing;
		}
	}

	/**
	 * MANY_TO_MANY is also the fallback whenever the other side or the annotations cannot settle
	 * the question.
	 */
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
	 * Per-entity state shared by all scans of one entity. It is built once in scan and passed to
	 * every check for that entity.
	 */
	private static final class ScannerContext {
		private final SessionFactoryImplementor sessionFactory;
		private final EntityPersister entityPersister;
		private final EntityMetamodel entityMetamodel;
		private final Class entityClass;
		/**
		 * A probe instance of the mapped class, or null when it cannot be created, in which case
		 * the null-collection check always returns false.
		 */
		private final Object entity;
		/**
		 * Mutated by the association scans and read afterwards by postScanEntity.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

		static class AssociationInfo {
			private int manyToOneCount;
			private int oneToOneWithoutMapsIdCount;

			/**
			 * True as soon as either counter is positive, for example one many-to-one and zero
			 * one-to-ones.
			 */
			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}

	@Override
	public final int getSignature() {
		return 2137312637;
	}
}
