/*
 * Walks every entity descriptor in the session factory's mapping metamodel, skipping only classes
 * under org.hibernate.envers, and sends an event to sender for each mapping pattern it matches.
 * The checks cover inheritance, natural-id caching, identifier generation, primitive identifiers,
 * basic, LOB and version attributes, and associations. Each entity gets a ScannerContext holding
 * its persister, metamodel, class and, when one can be built, a default-constructed instance. Each
 * check is wrapped in an Action and handed to executor. Several checks read internal library
 * fields by name through ReflectionUtils and skip their work when such a lookup yields null.
 * Per-entity association counters gathered during the attribute scans are read by postScanEntity,
 * which runs last.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
import io.hypersistence.optimizer.hibernate.event.mapping.EntityMetadata;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association2903539434Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association3269507280Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association3890524098Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association410542408Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association6905363521Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association8154031573Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association934543432Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.Association9379158467Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ElementCollectionEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.ManyToManyCascadeRemoveEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.OneToOneWithoutMapsIdEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.UnidirectionalOneToManyEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.EagerFetchingEvent;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.Fetching2932477991Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.Fetching3589409627Event;
import io.hypersistence.optimizer.hibernate.event.mapping.association.fetching.Fetching6280375706Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic2998504652Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic3255393660Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic7290321656Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic8944815987Event;
import io.hypersistence.optimizer.hibernate.event.mapping.basic.Basic9843724820Event;
import io.hypersistence.optimizer.hibernate.event.mapping.cache.Cache2675130729Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier192869363Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier3384873548Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier3639790215Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier4313379358Event;
import io.hypersistence.optimizer.hibernate.event.mapping.identifier.Identifier6334053691Event;
import io.hypersistence.optimizer.hibernate.event.mapping.inheritance.Inheritance4741729644Event;
import io.hypersistence.optimizer.hibernate.event.mapping.inheritance.Inheritance8595998791Event;
import io.hypersistence.optimizer.util.ReflectionUtils;
import io.hypersistence.optimizer.util.StringUtils;

import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.generator.Generator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.PostInsertIdentifierGenerator;
import org.hibernate.id.enhanced.HiLoOptimizer;
import org.hibernate.id.enhanced.LegacyHiLoAlgorithmOptimizer;
import org.hibernate.id.enhanced.Optimizer;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.metamodel.mapping.EmbeddableMappingType;
import org.hibernate.metamodel.mapping.EntityIdentifierMapping;
import org.hibernate.metamodel.mapping.NonAggregatedIdentifierMapping;
import org.hibernate.metamodel.mapping.SingularAttributeMapping;
import org.hibernate.metamodel.mapping.internal.EmbeddedIdentifierMappingImpl;
import org.hibernate.metamodel.spi.EntityRepresentationStrategy;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.BasicCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.property.access.spi.PropertyAccess;
import org.hibernate.property.access.spi.Setter;
import org.hibernate.tuple.IdentifierProperty;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.hibernate.tuple.entity.EntityBasedAssociationAttribute;
import org.hibernate.tuple.entity.EntityBasedBasicAttribute;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.VersionProperty;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.ArrayType;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BagType;
import org.hibernate.type.BasicType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ForeignKeyDirection;
import org.hibernate.type.IdentifierBagType;
import org.hibernate.type.ListType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.LongNVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.NClobJdbcType;
import org.hibernate.type.descriptor.jdbc.VarbinaryJdbcType;

/**
 * The executor, sender, dialect and getSessionFactory members used throughout are not declared
 * here, so they come from AbstractHibernateScanner, which receives the ConfigContext.
 */
public final class Hibernate72MappingScanner extends AbstractHibernateScanner {

	public Hibernate72MappingScanner(ConfigContext context) {
		super(context);
	}

	/**
	 * Entry point. The whole metamodel walk runs inside one Action, and each per-entity check
	 * passes its own Action to executor again. Per entity, the order is inheritance, cache,
	 * identifier, then every non-identifier attribute, then postScanEntity.
	 */
	@Override
	public final void scan() {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					getSessionFactory().getMappingMetamodel().streamEntityDescriptors().forEach(
						entityPersister -> {
							// A fresh context per entity keeps the AssociationInfo counters from
							// leaking between entities, and it builds the sample instance only
							// once for all collection checks.
							ScannerContext scannerContext = new ScannerContext(entityPersister);

							// Entities whose package starts with org.hibernate.envers get no
							// checks at all, including postScanEntity.
							if(scannerContext.entityClass.getPackage().getName().startsWith("org.hibernate.envers")) {
								return;
							}

							Hibernate72MappingScanner.this.scanEntityInheritance(scannerContext);
							Hibernate72MappingScanner.this.scanEntityCache(scannerContext);
							Hibernate72MappingScanner.this.scanEntityIdentifier(scannerContext);

							// getProperties holds the non-identifier attributes only; the
							// identifier is handled separately by scanEntityIdentifier.
							NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
							for (NonIdentifierAttribute entityAttribute : entityAttributes) {
								Hibernate72MappingScanner.this.scanEntityAttribute(entityAttribute, scannerContext);
							}

							// Must follow the attribute loop, because it reads the many-to-one and
							// one-to-one counts that scanEntityBasedAssociationAttribute adds to
							// associationInfo.
							Hibernate72MappingScanner.this.postScanEntity(scannerContext);
						}
					);
				}
			}
		);
	}

	/**
	 * Sends at most one inheritance event per entity. The persister's class picks the branch, so a
	 * persister that is neither union-subclass nor single-table sends nothing.
	 */
	private void scanEntityInheritance(ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;

					if(entityPersister instanceof UnionSubclassEntityPersister) {
						UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

						// For a union-subclass persister, the event is sent only when
						// hasMultipleTables reports more than one table.
						if(unionSubclassEntityPersister.hasMultipleTables()) {
							sender.send(new Inheritance4741729644Event());
						}
					}
					else if(entityPersister instanceof SingleTableEntityPersister) {
						SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

						// Only the root entity of a single-table hierarchy is tested, so a root
						// with three subclasses reports once rather than four times. The
						// discriminator type is null-checked first because getJdbcType is called
						// on it.
						if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
							singleTableEntityPersister.getDiscriminatorType() != null &&
							singleTableEntityPersister.getDiscriminatorType().getJdbcType().isString()) {

							sender.send(new Inheritance8595998791Event());
						}
					}
				}
			}
		);
	}

	private void scanEntityCache(ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;

					// Fires for an entity that declares a natural identifier but has no natural-id
					// cache. An entity without a natural id never fires.
					if(entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
						sender.send(new Cache2675130729Event());
					}
				}
			}
		);
	}

	/**
	 * Runs directly rather than through executor; each branch it calls wraps its own checks in an
	 * Action.
	 */
	private void scanEntityIdentifier(ScannerContext scannerContext) {
		EntityPersister entityPersister = scannerContext.entityPersister;
		Generator identifierGenerator = entityPersister.getGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();

		// Composite generators carry one nested generator per generated part and are unpacked
		// separately. Every other generator, null included, goes down the basic path.
		if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator(
				(CompositeNestedGeneratedValueGenerator) identifierGenerator,
				scannerContext
			);
		}
		else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	/**
	 * The identifierPropertyName parameter is accepted here but the body does not read it.
	 */
	private void scanBasicIdentifierGenerator(
		Generator identifierGenerator,
		String identifierPropertyName,
		ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// Identity generation is checked first. IdentityGenerator sends one event, and
					// any other post-insert generator sends a different one.
					if (identifierGenerator instanceof PostInsertIdentifierGenerator) {
						if(identifierGenerator instanceof IdentityGenerator) {
							sender.send(new Identifier192869363Event());
						} else {
							sender.send(new Identifier4313379358Event());
						}
					}
					else if(identifierGenerator instanceof SequenceStyleGenerator) {
						// A sequence generator on a dialect without sequence support sends the
						// same event that TableGenerator always sends below. The optimizer is then
						// checked in either case.
						if(!dialect.getSequenceSupport().supportsSequences()) {
							sender.send(new Identifier6334053691Event());
						}

						// The optimizer goes to scanEntitySequenceBasedIdentifier, which runs as a
						// separate Action.
						Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
						Hibernate72MappingScanner.this.scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					}
					else if(identifierGenerator instanceof TableGenerator) {
						// Table-based generation sends this event unconditionally, whatever the
						// dialect supports.
						sender.send(new Identifier6334053691Event());

						Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
						Hibernate72MappingScanner.this.scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					}

					// The primitive check reads the entity's own identifier mapping, so it runs
					// for every generator type, including none of the three above. When called
					// from the composite path, it still inspects the entity's identifier rather
					// than the part.
					EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
					// propertyAccess is read from a field by name because it is taken from the
					// mapping object itself. A null result skips the primitive check.
					PropertyAccess propertyAccess = (PropertyAccess) ReflectionUtils.getFieldValueOrNull(
						entityIdentifierMapping,
						"propertyAccess"
					);
					if(propertyAccess != null) {
						java.lang.reflect.Type identifierType = propertyAccess.getGetter().getReturnType();
						// getReturnType yields a java.lang.reflect.Type, and only a plain Class
						// can be primitive. For example, a long id getter sends the event, while
						// Long or a parameterized type does not.
						if(identifierType instanceof Class) {
							Class identifierClass = (Class) identifierType;
							if( identifierClass.isPrimitive() ) {
								sender.send(new Identifier3384873548Event());
							}
						}
					}
				}
			}
		);
	}

	/**
	 * Works in two passes. First, each nested generation plan is scanned like a basic generator.
	 * Then every attribute of the composite identifier is checked for a primitive Java type.
	 */
	private void scanCompositeIdentifierGenerator(
		CompositeNestedGeneratedValueGenerator identifierGenerator, ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityMetamodel entityMetamodel = scannerContext.entityPersister.getEntityMetamodel();

					// generationPlans, generator and injector are all read by field name. A null
					// list, or a plan missing either value, is skipped silently.
					List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
						identifierGenerator,
						"generationPlans"
					);
					if (generationPlans != null) {
						for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
							Generator generator = (Generator) ReflectionUtils.getFieldValueOrNull(generationPlan, "generator");
							Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");
							// The injector's method name is passed in as the property name. That
							// name is only what Setter reports for that part.
							if (generator != null && injector != null) {
								scanBasicIdentifierGenerator(generator, injector.getMethodName(), scannerContext);
							}
						}
					}

					ComponentType componentType = null;
					IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
					// The attribute checks run only when the identifier property's type is a
					// ComponentType; a simple identifier leaves componentType null and skips them.
					if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
						componentType = (ComponentType) identifierProperty.getType();
					}

					if(componentType != null) {
						EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();

						// A non-aggregated identifier exposes its parts through the identifier
						// value mapper, while an embedded identifier exposes them through its
						// embeddable descriptor. Any other mapping is not checked.
						if(entityIdentifierMapping instanceof NonAggregatedIdentifierMapping) {
							NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping =
								(NonAggregatedIdentifierMapping) entityIdentifierMapping;

							NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper =
								nonAggregatedIdentifierMapping.getIdentifierValueMapper();

							// One event is sent per primitive part. For example, an identifier
							// made of an int and a String sends one event, and one made of two
							// longs sends two.
							identifierValueMapper.forEachAttribute(
								(index, attribute) -> {
									SingularAttributeMapping singularAttributeMapping =
										(SingularAttributeMapping) attribute;
									java.lang.reflect.Type identifierType = singularAttributeMapping.getPropertyAccess().getGetter().getReturnType();
									if(identifierType instanceof Class) {
										Class identifierClass = (Class) identifierType;
										if( identifierClass.isPrimitive() ) {
											sender.send(new Identifier3384873548Event());
										}
									}
								}
							);
						}
						else if(entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl) {
							// Same primitive test as the non-aggregated branch, applied to each
							// attribute of the embeddable that holds the identifier.
							EmbeddedIdentifierMappingImpl embeddedIdentifierMapping =
								(EmbeddedIdentifierMappingImpl) entityIdentifierMapping;
							EmbeddableMappingType embeddableMappingType =
								embeddedIdentifierMapping.getEmbeddableTypeDescriptor();
							embeddableMappingType.forEachAttributeMapping(
								attributeMapping -> {
									Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();
									java.lang.reflect.Type identifierType = compositeIdentifierGetter.getReturnType();
									if(identifierType instanceof Class) {
										Class identifierClass = (Class) identifierType;
										if( identifierClass.isPrimitive() ) {
											sender.send(new Identifier3384873548Event());
										}
									}
								}
							);
						}
					}
				}
			}
		);
	}

	/**
	 * Sends the event when the optimizer is either hi/lo variant. A null optimizer fails both
	 * instanceof tests and sends nothing.
	 */
	private void scanEntitySequenceBasedIdentifier(Optimizer identifierOptimizer, ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if( identifierOptimizer instanceof HiLoOptimizer ||
						identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer ) {
						sender.send(new Identifier3639790215Event());
					}
				}
			}
		);
	}

	/**
	 * Routes each attribute by its runtime class. Attributes that are not association, basic or
	 * version attributes are ignored.
	 */
	private void scanEntityAttribute(NonIdentifierAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(
			new Action() {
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
			}
		);
	}

	/**
	 * Runs two independent checks on basic attributes, an enum stored as VARCHAR and an eagerly
	 * loaded LOB-like type, so one attribute may send both events.
	 */
	private void scanEntityBasedBasicAttribute(
		EntityBasedBasicAttribute entityAttribute, ScannerContext scannerContext) {

		executor.execute(
			new Action() {
				@Override
				public void execute() {
					org.hibernate.type.Type attributeType = entityAttribute.getType();

					if (attributeType instanceof BasicType) {
						BasicType basicType = (BasicType) attributeType;

						// getJavaType is the mapped Java class. For example, an enum stored as a
						// string column has JDBC code Types.VARCHAR and sends the event, while an
						// ordinal enum stored as an integer code does not.
						if (Enum.class.isAssignableFrom(basicType.getJavaType())) {
							int sqlType = basicType.getJdbcMapping().getJdbcType().getJdbcTypeCode();

							if (java.sql.Types.VARCHAR == sqlType) {
								sender.send(new Basic2998504652Event());
							}
						}

						// The lazy, updatable and dynamicUpdate values are all read, but only lazy
						// decides whether the event is sent.
						if(Hibernate72MappingScanner.this.isLobType(attributeType)) {
							boolean lazy = entityAttribute.isLazy();
							boolean updatable = entityAttribute.isUpdateable();
							boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

							if(!lazy) {
								sender.send(new Basic7290321656Event());
							}
						}
					}
				}
			}
		);
	}

	/**
	 * Not wrapped in an Action. It applies only when the dialect's class is SQLServerDialect or a
	 * subclass of it.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		if (SQLServerDialect.class.isAssignableFrom(dialect.getClass()) ){
			// For example, an entity with two many-to-one attributes and no one-to-one has counts
			// 2 and 0, so this is true. The event then fires unless the entity uses dynamic
			// update.
			if( scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() ) {
				if( !scannerContext.entityMetamodel.isDynamicUpdate() ) {
					sender.send( new Association9379158467Event() );
				}
			}
		}
	}

	/**
	 * Only AbstractStandardBasicType instances are inspected. The JDBC type must be one of the
	 * five descriptor classes listed, so any other type returns false.
	 */
	private boolean isLobType(org.hibernate.type.Type attributeType) {
		if(attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			JdbcType jdbcType = standardBasicType.getJdbcType();

			if(jdbcType instanceof BlobJdbcType ||
				jdbcType instanceof ClobJdbcType ||
				jdbcType instanceof NClobJdbcType ||
				jdbcType instanceof VarbinaryJdbcType ||
				jdbcType instanceof LongNVarcharJdbcType ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Derives an eager flag, then the batch and subselect flags. It then classifies the attribute
	 * as a to-one kind or a collection and runs the checks for that kind. Several events can come
	 * from one attribute.
	 */
	private void scanEntityBasedAssociationAttribute(
		EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// JOIN fetch mode marks the attribute eager outright, and the entity-type
					// checks below are then skipped.
					boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;

					AssociationType associationType = entityAttribute.getType();
					if (!eagerFetching) {
						if (associationType instanceof EntityType) {
							EntityType entityType = (EntityType) associationType;
							// Reads the entity type's eager field by name and unboxes it into the
							// flag. This reflective read has no null-returning fallback, unlike
							// most reads here.
							eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

							// Even when the association itself is not marked eager, a target
							// entity whose metamodel is not lazy is still treated as eager
							// fetching.
							Joinable joinable =
								entityType.getAssociatedJoinable(
									(SessionFactoryImplementor) scannerContext.entityPersister.getFactory()
								);

							if (joinable instanceof EntityPersister) {
								EntityPersister joinableEntityPersister = (EntityPersister) joinable;
								if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
									eagerFetching = true;
								}
							}
						}
					}

					if (eagerFetching) {
						sender.send(new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
					}

					// The batch and subselect checks look only at collection attributes; both
					// helpers return false for to-one types.
					if (usesBatchFetch(entityAttribute, scannerContext)) {
						sender.send(new Fetching3589409627Event());
					}

					if (usesSubSelectFetch(entityAttribute, scannerContext)) {
						sender.send(new Fetching2932477991Event());
					}

					// Collection attributes classify as NOT_AVAILABLE, and so do to-one mappings
					// that match no case. Such attributes fall through the branches below to the
					// collection check. ONE_TO_ONE_WITH_MAPS_ID sends nothing and also falls
					// through.
					ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

					if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
						sender.send(new OneToOneWithoutMapsIdEvent(
								scannerContext.entityClass,
								entityAttribute.getName()
							)
						);
						// These counters only grow. postScanEntity reads them after all attributes
						// are scanned, so any nonzero count for either kind can trigger its event.
						scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
					}
					else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
						scannerContext.associationInfo.manyToOneCount++;
					}
					else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
						if (associationType instanceof OneToOneType) {
							OneToOneType oneToOneType = (OneToOneType) associationType;
							boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();

							// Fires when the parent-side one-to-one is nullable or not keyed on
							// the primary key, and the persister is not instrumented. For example,
							// a non-nullable primary-key-based one-to-one never fires.
							if( ( oneToOneType.isNullable() || !oneToOneType.isReferenceToPrimaryKey() ) &&
								!enhancedForLazyLoading) {
								sender.send(new Association934543432Event());
							}
						}
					}
					else if(entityAttribute.getType().isCollectionType()) {
						CollectionType collectionType = (CollectionType) entityAttribute.getType();

						// The collection persister is looked up by the collection role rather than
						// taken from the type. The null-default check at the end runs for every
						// collection, element or entity.
						CollectionPersister collectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels().getMappingMetamodel().getCollectionDescriptor(
							collectionType.getRole()
						);

						if (collectionPersister.isExtraLazy()) {
							sender.send(new Fetching6280375706Event());
						}

						// A collection whose elements are not entities is treated as an element
						// collection. List-like or array element collections send an extra event
						// before the general element-collection event.
						if (isElementCollection(collectionPersister)) {
							if(isList(collectionPersister)) {
								sender.send(new Association3269507280Event());
							}
							else if(isArray(collectionPersister)) {
								sender.send(new Association410542408Event());
							}
							sender.send(new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
						}
						else if(collectionPersister.getElementType() instanceof ManyToOneType) {
							// Unidirectional join-column one-to-many is tested before
							// isManyToMany, so such a collection never reaches the many-to-many
							// classification.
							if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
								sender.send(
									new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName())
								);
							}
							else if(collectionPersister.isManyToMany()) {
								// The getManyToManyAssociationType helper separates a true
								// many-to-many from a one-to-many mapped through a link table;
								// each kind sends different events.
								ManyToManyAssociationType manyToManyAssociationType =
									getManyToManyAssociationType(
										entityAttribute,
										collectionPersister,
										scannerContext
								);

								if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
									// A bag-typed many-to-many sends its own event, separate from
									// the cascade and synchronization checks that follow.
									if (entityAttribute.getType() instanceof BagType) {
										sender.send(new Association3890524098Event());
									}

									// Sends the event when the cascade style cascades DELETE.
									if( entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE) ) {
										sender.send(
											new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName())
										);
									}

									// On an inverse, mutable many-to-many, the add and remove
									// synchronization methods are looked for first with the
									// classes in one order, then in the other. The event fires
									// only if neither lookup finds both.
									if( collectionPersister.isInverse() && collectionPersister.isMutable() ) {
										Class parentEntityClass = scannerContext.entityClass;
										Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

										BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
											getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
										if (!bidirectionalSynchronizationMethodStatus.isValid()) {
											bidirectionalSynchronizationMethodStatus =
												getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
											if (!bidirectionalSynchronizationMethodStatus.isValid()) {
												sender.send(new Association2903539434Event());
											}
										}
									}
								}
								else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
									sender.send(new Association8154031573Event());
								}
							}
							else if(collectionPersister.isMutable()) {
								// Here the parent entity is checked for add/remove methods taking
								// the child class. There is only one lookup, unlike the
								// many-to-many case above.
								Class parentEntityClass = scannerContext.entityClass;
								Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

								BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
									getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
								if (!bidirectionalSynchronizationMethodStatus.isValid()) {
									sender.send(new Association2903539434Event());
								}
							}
						}

						// Relies on the sample instance built in ScannerContext; see
						// isCollectionNullByDefault for when the check is skipped.
						if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
							sender.send(new Association6905363521Event());
						}
					}
				}
			}
		);
	}

	/**
	 * Maps the JDBC code of the version type to one of three events. For example, Types.TIMESTAMP,
	 * Types.INTEGER and Types.BIGINT each send a different event, and any other code, or a type
	 * that is not an AbstractStandardBasicType, sends none.
	 */
	private void scanVersionProperty(VersionProperty versionProperty, ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					org.hibernate.type.Type versionType = versionProperty.getType();

					if (versionType instanceof AbstractStandardBasicType) {
						AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
						JdbcType jdbcType = standardBasicType.getJdbcType();
						int sqlType = jdbcType.getJdbcTypeCode();

						if (Types.TIMESTAMP == sqlType) {
							sender.send(new Basic3255393660Event());
						} else if (Types.INTEGER == sqlType) {
							sender.send(new Basic9843724820Event());
						} else if (Types.BIGINT == sqlType) {
							sender.send(new Basic8944815987Event());
						}
					}
				}
			}
		);
	}

	/**
	 * Anything whose element type is not an EntityType counts, so basic values and embeddables
	 * both qualify.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bag, list and identifier-bag collection types are grouped together as list-like. Sets and
	 * maps return false.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType  = collectionPersister.getCollectionType();
		return (collectionType instanceof BagType ) ||
			(collectionType instanceof ListType ) ||
			(collectionType instanceof IdentifierBagType );
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	/**
	 * Classifies a to-one attribute from its association type. A ManyToOneType flagged as logical
	 * one-to-one is a one-to-one owned by this side, and it is then split by whether its
	 * identifier is shared through the binder's generator.
	 */
	@SuppressWarnings("unchecked")
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();

		if (associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;

			if(manyToOneType.isLogicalOneToOne()) {
				// getSource is the owning entity, so this is that entity's identifier generator,
				// not the association's own.
				Generator identifierGenerator = entityAttribute.getSource().getGenerator();

				// Only a generator whose class name starts with this binder prefix carries the
				// val$propertyName field, which is read by name. Any other generator leads to
				// ONE_TO_ONE_WITHOUT_MAPS_ID.
				if (identifierGenerator.getClass().getName().startsWith("org.hibernate.boot.model.internal.PropertyBinder")) {
					String propertyName = (String) ReflectionUtils.getFieldValueOrNull(
						identifierGenerator,
						"val$propertyName"
					);

					// Either the association references the target's primary key, or the
					// generator's recorded property name equals this association's property name.
					// For example, a recorded name of "post" on an association whose property name
					// is "post" returns ONE_TO_ONE_WITH_MAPS_ID.
					if(
						manyToOneType.isReferenceToPrimaryKey() ||
							(propertyName != null && propertyName.equals(manyToOneType.getPropertyName()))
						) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}

				return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
			}
			else {
				return ToOneAssociationType.MANY_TO_ONE;
			}
		}
		else if(associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;
			// Only a true one-to-one whose foreign key points to the parent is the parent side;
			// other one-to-one mappings return NOT_AVAILABLE.
			if (oneToOneType.isOneToOne() &&
				oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
				return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
			}
		}

		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * All three conditions must hold: the collection is one-to-many, it owns the relationship, and
	 * it has no mappedBy property, with null and empty strings treated alike.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() &&
			!collectionPersister.isInverse() &&
			StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
	}

	/**
	 * The joinable is the collection persister for the attribute's role. Any batch size above zero
	 * counts; for example, 0 returns false and 10 returns true.
	 */
	private boolean usesBatchFetch(
		EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();

		if(associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(
				(SessionFactoryImplementor) scannerContext.sessionFactory
			);

			if(joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if(collectionPersister.getBatchSize() > 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same lookup as usesBatchFetch, but tests subselect loading instead of batch size.
	 */
	private boolean usesSubSelectFetch(
		EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();

		if(associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(
				(SessionFactoryImplementor) scannerContext.sessionFactory
			);

			if(joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if(collectionPersister.isSubselectLoadable()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * First looks on the target entity for a collection mapped by this attribute that shares the
	 * same collection table, which proves a two-sided many-to-many. Otherwise the declared JPA
	 * annotation on the field or getter decides, and MANY_TO_MANY is the fallback.
	 */
	private ManyToManyAssociationType getManyToManyAssociationType(
		EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister,
		ScannerContext scannerContext) {

		// The cast assumes the collection persister is a BasicCollectionPersister, because
		// getElementPersister is needed to reach the target entity.
		BasicCollectionPersister manyToManyAwarePersister = (BasicCollectionPersister) collectionPersister;

		EntityPersister otherSideEntityPersister = manyToManyAwarePersister.getElementPersister();
		EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
		for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
			if(otherSideAttribute.getType().isCollectionType()) {
				CollectionType otherSideAttributeCollectionType = (CollectionType) otherSideAttribute.getType();
				CollectionPersister otherSideCollectionPersister = scannerContext.sessionFactory
					.getRuntimeMetamodels().getMappingMetamodel().getCollectionDescriptor(
						otherSideAttributeCollectionType.getRole()
					);

				// A match needs both the mappedBy name and the table name to agree. For example,
				// tag.posts with mappedBy "tags" matches this attribute only if both sides use the
				// same table.
				if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
					Object joinable = entityAttribute.getType().getAssociatedJoinable(
						(SessionFactoryImplementor) scannerContext.sessionFactory
					);
					Object otherJoinable = ((EntityBasedAssociationAttribute)otherSideAttribute).getType().getAssociatedJoinable(
						(SessionFactoryImplementor) scannerContext.sessionFactory
					);
					if(joinable instanceof CollectionPersister && otherJoinable instanceof CollectionPersister) {
						CollectionPersister joinableCollectionPersister = (CollectionPersister) joinable;
						CollectionPersister otherJoinableCollectionPersister = (CollectionPersister) otherJoinable;
						String tableName = joinableCollectionPersister.getTableName();
						String otherSideTableName = otherJoinableCollectionPersister.getTableName();

						if(tableName.equals(otherSideTableName)) {
							return ManyToManyAssociationType.MANY_TO_MANY;
						}
					}
				}
			}
		}

		// A member is found only when the representation strategy's property access map can be
		// read. A null member skips both annotation checks.
		java.lang.reflect.Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

		if(entityAttributeMember instanceof Field) {
			Field entityAttributeField = (Field) entityAttributeMember;
			if( entityAttributeField.getAnnotation(OneToMany.class) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}
		else if(entityAttributeMember instanceof Method) {
			Method entityAttributeMethod = (Method) entityAttributeMember;
			if( entityAttributeMethod.getAnnotation(OneToMany.class) != null ) {
				return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
			}
			else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
				return ManyToManyAssociationType.MANY_TO_MANY;
			}
		}

		// Reached when no other-side match exists and no OneToMany annotation is found, including
		// when the member is null or carries neither annotation.
		return ManyToManyAssociationType.MANY_TO_MANY;
	}

	/**
	 * Returns the Field or Method behind the attribute's getter, looked up by attribute name in
	 * the representation strategy's propertyAccessMap. Returns null only when that map cannot be
	 * read.
	 */
	private java.lang.reflect.Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = (EntityPersister) entityAttribute.getSource();
		EntityRepresentationStrategy entityRepresentationStrategy = entityPersister.getRepresentationStrategy();
		Map<String, PropertyAccess> propertyAccessMap = (Map<String, PropertyAccess>) ReflectionUtils.getFieldValueOrNull(
			entityRepresentationStrategy,
			"propertyAccessMap"
		);

		if(propertyAccessMap != null) {
			PropertyAccess propertyAccess = propertyAccessMap.get(entityAttribute.getName());
			return propertyAccess.getGetter().getMember();
		}
		return null;
	}

    /**
     * The add and remove lookups are independent. For example, a class with addTag but no remove
     * method yields addMethodMissing false and removeMethodMissing true, so isValid is false.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
			ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
			ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
    }

	/**
	 * Detects a collection field left null by the default constructor. It reads the field straight
	 * from the sample instance, so an initializer such as new ArrayList<>() makes it return false.
	 */
	private boolean isCollectionNullByDefault(
		EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;

		// Skipped when no sample instance could be built, and for entities enhanced for lazy
		// loading. The enhanced case is skipped because there the raw field may not reflect the
		// collection.
		if(entity != null && !scannerContext.entityPersister.getBytecodeEnhancementMetadata().isEnhancedForLazyLoading()) {
			Field attributeField = ReflectionUtils.getFieldOrNull(
				scannerContext.entityClass,
				entityAttribute.getName()
			);

			// The field is looked up on entityClass by attribute name. If no field with that name
			// is found, false is returned, even for an attribute accessed through properties.
			if(attributeField != null) {
				Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(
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
	 * Records whether an add-prefixed and a remove-prefixed method were found. Only isValid is
	 * read by the scanner.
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
         * True only when both methods exist; one missing method is enough to fail.
         */
        boolean isValid() {
			return !addMethodMissing && !removeMethodMissing;
        }
    }

	/**
	 * Result of getManyToManyAssociationType. UNIDIRECTIONAL_ONE_TO_MANY marks a collection
	 * annotated OneToMany even though its persister reports many-to-many.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	/**
	 * Result of getToOneAssociationType. NOT_AVAILABLE covers collections and any to-one mapping
	 * that matches no other case.
	 */
	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * Per-entity state built once in scan and passed to every check for that entity. Its only
	 * mutable part is associationInfo.
	 */
	private static final class ScannerContext {

		private final SessionFactoryImplementor sessionFactory;

		private final EntityPersister entityPersister;

		private final EntityMetamodel entityMetamodel;

		private final Class entityClass;

		/**
		 * Holds the root entity name, so every entity in a hierarchy shares it.
		 */
		private final String entityName;

		/**
		 * A default-constructed sample instance, or null when ReflectionUtils cannot create one.
		 * Only isCollectionNullByDefault reads it, and it checks for null first.
		 */
		private final Object entity;

		/**
		 * Filled in by the association scans and read once by postScanEntity.
		 */
		private final AssociationInfo associationInfo = new AssociationInfo();

		private ScannerContext(EntityPersister entityPersister) {
			this.sessionFactory = entityPersister.getFactory();
			this.entityPersister = entityPersister;
			this.entityMetamodel = entityPersister.getEntityMetamodel();
			this.entityClass = entityPersister.getMappedClass();
			this.entityName = entityPersister.getRootEntityName();
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
		}

        /**
         * Counts many-to-one and one-to-one-without-maps-id attributes for one entity; the counts
         * start at zero with each new context.
         */
        static class AssociationInfo {

            private int manyToOneCount;

            private int oneToOneWithoutMapsIdCount;

            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }

		/**
		 * Pairs the mapped class with the root entity name, not the entity's own name.
		 */
		EntityMetadata getEntityMetadata() {
			return new EntityMetadata(entityClass, entityName);
		}
	}
}
