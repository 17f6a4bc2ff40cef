/*
 * Walks every entity descriptor in the Hibernate 7.0 mapping metamodel and sends events for the
 * mapping choices it detects, such as inheritance strategy, natural-id caching, identifier
 * generators, attribute types, fetching and association layout. Each check is wrapped in an Action
 * handed to the inherited executor, and findings go out through the inherited sender. Entities are
 * scanned in a fixed order: inheritance, cache, identifier, each non-identifier attribute, then a
 * post-scan step. A per-entity ScannerContext carries the persister, its metamodel, a
 * default-constructed instance and association counters, which attribute scanning fills and the
 * post-scan step reads.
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
import java.lang.reflect.Member;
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
 * Hibernate 7.0 specific concrete {@link AbstractHibernateScanner} implementation
 * that scans the entity mappings.
 */
public final class Hibernate70MappingScanner extends AbstractHibernateScanner {
    /**
     * Passes the configuration context to the base scanner, which supplies the executor, sender,
     * dialect and session factory used below.
     */
    public Hibernate70MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * Runs the whole mapping scan as one Action, visiting entity descriptors one at a time with a
     * fresh ScannerContext for each.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The mapping metamodel of the session factory yields one EntityPersister per
                // mapped entity, subclasses included, so each subclass in a hierarchy is visited
                // on its own.
                getSessionFactory().getMappingMetamodel().streamEntityDescriptors().forEach(entityPersister -> {

                    // Builds per-entity state once so every check below shares the same persister,
                    // metamodel, sample instance and association counters.
                    ScannerContext scannerContext = new ScannerContext(entityPersister);

                    // Entities whose class lives under the org.hibernate.envers package are
                    // skipped entirely, so none of the checks below run for them.
                    if (scannerContext.entityClass.getPackage().getName().startsWith("org.hibernate.envers")) {
                        return;
                    }

                    // Entity-level checks come first; they depend only on the persister and not on
                    // the attribute counters.
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // Only non-identifier properties are returned here; the identifier was handled
                    // by scanEntityIdentifier just above.
                    NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Must follow the attribute loop because it reads the many-to-one and
                    // one-to-one counters that association scanning increments.
                    postScanEntity(scannerContext);
                });
            }
        });
    }

    /**
     * Reports two inheritance layouts: a union-subclass (table-per-class) persister spanning more
     * than one table, and a single-table root whose discriminator column has a string JDBC type.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                // A union-subclass persister with several tables means the hierarchy is spread
                // over one table per concrete class.
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    if (unionSubclassEntityPersister.hasMultipleTables()) {
                        sender.send(new Inheritance4741729644Event());
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Requiring root name equal to entity name limits the single-table report to
                    // the hierarchy root, so a root with three subclasses yields one event instead
                    // of four; the null check guards hierarchies without a discriminator.
                    if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
                            singleTableEntityPersister.getDiscriminatorType() != null &&
                            singleTableEntityPersister.getDiscriminatorType().getJdbcType().isString()) {
                        sender.send(new Inheritance8595998791Event());
                    }
                }
            }
        });
    }

    /**
     * Flags entities that declare a natural identifier but have no natural-id cache configured.
     */
    private void scanEntityCache(ScannerContext scannerContext)  {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                // Both conditions are needed: an entity without a natural id never triggers, and
                // one with a natural id and its cache present is left alone.
                if(entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sender.send(new Cache2675130729Event());
                }
            }
        });
    }

    /**
     * Chooses between the composite and the single-column identifier path from the runtime type of
     * the persister's generator.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        Generator identifierGenerator = entityPersister.getGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A CompositeNestedGeneratedValueGenerator wraps one generation plan per generated part of
        // a composite key, so it needs its own path that unwraps those plans.
        if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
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
     * Classifies one identifier generator and then checks whether the entity's identifier getter
     * returns a primitive type; the composite path calls this once per generation plan.
     */
    private void scanBasicIdentifierGenerator(
            Generator identifierGenerator,
            String identifierPropertyName,
            ScannerContext scannerContext) {

        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators obtain the id from the database after the INSERT;
                // IdentityGenerator gets its own event and any other post-insert generator the
                // other one.
                if(identifierGenerator instanceof PostInsertIdentifierGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
                        sender.send(new Identifier192869363Event());
                    } else {
                        sender.send(new Identifier4313379358Event());
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // When the dialect cannot do sequences, a sequence-style generator is reported
                    // with the same event as TableGenerator; the optimizer is inspected either
                    // way.
                    if (!dialect.getSequenceSupport().supportsSequences()) {
                        sender.send(new Identifier6334053691Event());
                    }
                    // The optimizer decides how many ids are fetched per database round trip,
                    // which scanEntitySequenceBasedIdentifier then checks for hi/lo variants.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if(identifierGenerator instanceof TableGenerator) {
                    // TableGenerator always sends this event, regardless of dialect, and then
                    // shares the optimizer check with the sequence branch.
                    sender.send(new Identifier6334053691Event());
                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }
                // The primitive-identifier check runs after, and independently of, the generator
                // classification, so an entity with no generator can still be reported here.
                EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();

                // The identifier mapping keeps its PropertyAccess in a field named propertyAccess,
                // read reflectively; a null result means the mapping has no such field and the
                // check is skipped.
                PropertyAccess propertyAccess = (PropertyAccess) ReflectionUtils.getFieldValueOrNull(
                        entityIdentifierMapping,
                        "propertyAccess"
                );
                if (propertyAccess != null) {
                    java.lang.reflect.Type identifierType = propertyAccess.getGetter().getReturnType();
                    // Only a plain Class can be primitive; a parameterized or variable return type
                    // falls through without an event, while for example a long identifier (not
                    // Long) triggers one.
                    if (identifierType instanceof Class) {
                        Class identifierClass = (Class) identifierType;
                        if (identifierClass.isPrimitive()) {
                            sender.send(new Identifier3384873548Event());
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the basic generator checks for each generated part of a composite key, then checks
     * every component of the composite identifier for primitive Java types.
     */
    private void scanCompositeIdentifierGenerator(
            CompositeNestedGeneratedValueGenerator identifierGenerator,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityMetamodel entityMetamodel = scannerContext.entityPersister.getEntityMetamodel();

                // The generation plans are read from the generator's generationPlans field by
                // reflection; if the field cannot be read the loop is skipped and only the
                // component check runs.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
                        ReflectionUtils.getFieldValueOrNull(
                        identifierGenerator,
                        "generationPlans"
                );

                if(generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Each plan's generator and injector are also read reflectively; a plan
                        // missing either is skipped, and the injector's method name is what is
                        // passed on as the property name.
                        Generator generator = (Generator) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,
                                "generator"
                        );
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,
                                "injector"
                        );
                        if (generator != null && injector != null) {
                            scanBasicIdentifierGenerator(
                                    generator,
                                    injector.getMethodName(),
                                    scannerContext
                            );
                        }
                    }
                }

                // The component check applies only when the identifier property's Hibernate type
                // is a ComponentType; any other identifier leaves componentType null and nothing
                // more is done.
                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if(identifierProperty != null) {
                    if (identifierProperty.getType() instanceof ComponentType) {
                        componentType = (ComponentType) identifierProperty.getType();
                    }
                }

                if(componentType != null) {
                    EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
                    // A non-aggregated mapping (separate id attributes on the entity) exposes its
                    // parts through the identifier value mapper, while an embedded id exposes them
                    // through its embeddable descriptor.
                    if(entityIdentifierMapping instanceof NonAggregatedIdentifierMapping) {
                        NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping =
                                (NonAggregatedIdentifierMapping) entityIdentifierMapping;
                        NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper =
                                nonAggregatedIdentifierMapping.getIdentifierValueMapper();
                        // One event is sent per primitive part, so a key made of an int and a long
                        // produces two events.
                        identifierValueMapper.forEachAttribute((index, attribute) -> {
                            java.lang.reflect.Type identifierType =
                                    ((SingularAttributeMapping) attribute).
                                            getPropertyAccess().getGetter().getReturnType();
                            if (identifierType instanceof Class) {
                                Class identifierClass = (Class) identifierType;
                                if (identifierClass.isPrimitive()) {
                                    sender.send(new Identifier3384873548Event());
                                }
                            }
                        });
                    } else if(entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl) {
                        // For an embedded identifier each attribute of the embeddable type is
                        // checked the same way as in the non-aggregated branch.
                        EmbeddedIdentifierMappingImpl embeddedIdentifierMapping =
                                (EmbeddedIdentifierMappingImpl) entityIdentifierMapping;
                        EmbeddableMappingType embeddableMappingType =
                                embeddedIdentifierMapping.getEmbeddableTypeDescriptor();
                        // Uses each attribute's getter return type; a part typed Integer passes, a
                        // part typed int sends the event.
                        embeddableMappingType.forEachAttributeMapping(attributeMapping -> {
                            Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();
                            java.lang.reflect.Type identifierType =
                                    compositeIdentifierGetter.getReturnType();
                            if (identifierType instanceof Class) {
                                Class identifierClass = (Class) identifierType;
                                if (identifierClass.isPrimitive()) {
                                    sender.send(new Identifier3384873548Event());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reports the identifier when its optimizer is either hi/lo variant; pooled, none or a null
     * optimizer send nothing.
     */
    private void scanEntitySequenceBasedIdentifier(
            Optimizer identifierOptimizer,
            ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // instanceof is false for null, so a generator without an optimizer never reaches
                // the event.
                if (identifierOptimizer instanceof HiLoOptimizer ||
                        identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                    sender.send(new Identifier3639790215Event());
                }
            }
        });
    }

    /**
     * Routes one non-identifier attribute to the matching scan by its runtime type; the first
     * matching branch wins and attributes of any other kind are ignored.
     */
    private void scanEntityAttribute(
        NonIdentifierAttribute entityAttribute,
        ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if(entityAttribute instanceof EntityBasedAssociationAttribute) {
                    scanEntityBasedAssociationAttribute(
                            (EntityBasedAssociationAttribute) entityAttribute,
                            scannerContext
                    );
                }
                else if(entityAttribute instanceof EntityBasedBasicAttribute) {
                    scanEntityBasedBasicAttribute(
                            (EntityBasedBasicAttribute) entityAttribute,
                            scannerContext
                    );
                }
                else if(entityAttribute instanceof VersionProperty) {
                    scanVersionProperty(
                            (VersionProperty) entityAttribute,
                            scannerContext
                    );
                }
            }
        });
    }

    /**
     * Checks a basic attribute for an enum stored as VARCHAR and for an eagerly loaded
     * large-object column.
     */
    private void scanEntityBasedBasicAttribute(
            EntityBasedBasicAttribute entityAttribute,
            ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                org.hibernate.type.Type attributeType = entityAttribute.getType();
                if (attributeType instanceof BasicType) {
                    BasicType basicType = (BasicType) attributeType;
                    // Requires both an enum Java type and a JDBC type code of VARCHAR; an enum
                    // mapped to an integer column does not match.
                    if (Enum.class.isAssignableFrom(basicType.getJavaType()) &&
                            basicType.getJdbcMapping().getJdbcType().getJdbcTypeCode() == Types.VARCHAR) {
                        sender.send(new Basic2998504652Event());
                    }

                    // A LOB-like column is reported only when the attribute is not marked lazy; a
                    // lazy BLOB attribute is left alone.
                    if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                        boolean isUpdatable = entityAttribute.isUpdateable();
                        boolean isDynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                        sender.send(new Basic7290321656Event());
                    }
                }
            }
        });
    }

    /**
     * Runs after all attributes of the entity are scanned and combines dialect, association
     * counters and the dynamic-update flag into a single check.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // The isAssignableFrom test also matches any subclass of SQLServerDialect in use.
        if (SQLServerDialect.class.isAssignableFrom(dialect.getClass())) {
            // True once attribute scanning has counted at least one many-to-one or one one-to-one
            // without @MapsId; for example manyToOneCount = 1 and oneToOneWithoutMapsIdCount = 0
            // still qualifies.
            if(scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()) {
                if(
                    !scannerContext.entityMetamodel.isDynamicUpdate()
                ) {
                    sender.send(new Association9379158467Event());
                }
            }
        }
    }

    /**
     * Decides whether a Hibernate type is stored as a large or variable-length binary/text column
     * by inspecting its JDBC type descriptor.
     */
    private boolean isLobType(org.hibernate.type.Type attributeType) {
        if (attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            JdbcType jdbcType = standardBasicType.getJdbcType();
            // Blob, Clob, NClob, Varbinary and LongNVarchar descriptors count as LOB-like; any
            // other descriptor, or a type that is not an AbstractStandardBasicType, yields false.
            if (jdbcType instanceof BlobJdbcType ||
                    jdbcType instanceof ClobJdbcType ||
                    jdbcType instanceof NClobJdbcType ||
                    jdbcType instanceof VarbinaryJdbcType ||
                    jdbcType instanceof LongNVarcharJdbcType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every association check for one attribute: eager fetching, batch and subselect
     * fetching, to-one classification and, for collections, element-collection, one-to-many and
     * many-to-many rules plus the null-default check.
     */
    private void scanEntityBasedAssociationAttribute(
            EntityBasedAssociationAttribute entityAttribute,
            ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode alone marks the association eager; the entity-type checks
                // below then run only when it is not already eager.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                AssociationType associationType = entityAttribute.getType();
                // Only single-valued entity associations get the extra eager checks; collections
                // are eager here only through the JOIN fetch mode.
                if (!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // The EntityType's eager flag is read through its field named eager;
                    // getFieldValue is used rather than getFieldValueOrNull, and the result is
                    // unboxed directly.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
                    Joinable joinable = entityType.getAssociatedJoinable(
                            scannerContext.entityPersister.getFactory()
                    );
                    if (joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        // If the target entity itself is not lazy, the association is treated as
                        // eager even when its own flag says lazy.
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
                // Batch and subselect checks apply only to collections and send independent
                // events, so one collection can trigger both.
                if(usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(new Fetching3589409627Event());
                }
                if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(new Fetching2932477991Event());
                }

                // Classifies single-valued associations; collections come back NOT_AVAILABLE and
                // fall through to the collection branch below.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

                // Each one-to-one without @MapsId sends an event with the entity class and
                // attribute name, and is also counted for postScanEntity.
                if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    // Many-to-one associations send nothing here; they only raise the counter read
                    // by the SQL Server check in postScanEntity.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The parent side of a one-to-one is the side whose foreign key points back to
                    // it, as decided in getToOneAssociationType.
                    if(associationType instanceof OneToOneType) {
                        OneToOneType oneToOneType = (OneToOneType) associationType;
                        boolean enhancedForLazyLoading =
                                scannerContext.entityPersister.isInstrumented();
                        // The event needs the association to be nullable or to reference a
                        // non-primary-key column, and the entity must not be
                        // bytecode-instrumented; an instrumented entity never triggers it.
                        if(
                            (
                                oneToOneType.isNullable() || !oneToOneType.isReferenceToPrimaryKey()
                            ) && !enhancedForLazyLoading
                        ) {
                            sender.send(new Association934543432Event());
                        }
                    }
                } else if(entityAttribute.getType().isCollectionType()) {
                    // The collection persister is looked up by the collection role, which names
                    // the owning entity and attribute.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.
                            getRuntimeMetamodels().getMappingMetamodel().
                            getCollectionDescriptor(collectionType.getRole());

                    // Extra-lazy collections get an event regardless of their element type.
                    if (collectionPersister.isExtraLazy()) {
                        sender.send(new Fetching6280375706Event());
                    }

                    // A collection whose elements are not entities is treated as an element
                    // collection of basic or embeddable values.
                    if(isElementCollection(collectionPersister)) {
                        // Bags, lists and id-bags share one event and arrays get another; sets and
                        // maps get only the generic element-collection event.
                        if(isList(collectionPersister)) {
                            sender.send(new Association3269507280Event());
                        } else if(isArray(collectionPersister)) {
                            sender.send(new Association410542408Event());
                        }
                        // Every element collection sends this event with its owner class and
                        // attribute name, in addition to any list or array event above.
                        sender.send(new ElementCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));
                    } else {
                        // Entity collections are checked only when the element type is a
                        // ManyToOneType; other entity element types skip straight to the
                        // null-default check.
                        if (collectionPersister.getElementType() instanceof ManyToOneType) {
                            // A one-to-many that is not inverse and has no mappedBy uses a join
                            // column on the child table owned by the parent side.
                            if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                                sender.send(
                                        new UnidirectionalOneToManyEvent(
                                                scannerContext.entityClass,
                                                entityAttribute.getName()
                                        )
                                );
                            } else if (collectionPersister.isManyToMany()) {
                                // Many-to-many persisters are further split into a true
                                // many-to-many and a @OneToMany mapped through a join table.
                                ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
                                        entityAttribute,
                                        collectionPersister,
                                        scannerContext
                                );
                                if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                    // A bag-typed many-to-many (for example a List without an
                                    // order column) gets its own event.
                                    if (entityAttribute.getType() instanceof BagType) {
                                        sender.send(new Association3890524098Event());
                                    }
                                    // Sends an event when the cascade style propagates DELETE
                                    // across the many-to-many.
                                    if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                        sender.send(new ManyToManyCascadeRemoveEvent(
                                                scannerContext.entityClass,
                                                entityAttribute.getName()
                                        ));
                                    }

                                    // Only the inverse (mappedBy) side of a mutable many-to-many
                                    // is checked for add and remove helper methods.
                                    if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                        Class parentEntityClass = scannerContext.entityClass;
                                        Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                        // Helpers are accepted on either side: the child class is
                                        // tried first with the parent as argument type, then the
                                        // parent class with the child, and the event goes out only
                                        // if both lack an add or remove method.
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
                                } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                    // A @OneToMany mapped through a join table is reported with
                                    // its own event instead of the many-to-many checks.
                                    sender.send(new Association8154031573Event());
                                }
                            } else if (collectionPersister.isMutable()) {
                                Class parentEntityClass = scannerContext.entityClass;
                                Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                // For any other mutable entity collection, such as a bidirectional
                                // one-to-many, only the parent class is searched for add and
                                // remove methods that take the child type.
                                BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                        getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                    sender.send(new Association2903539434Event());
                                }
                            }
                        }
                    }

                    // Runs for every collection attribute, element or entity, once the
                    // type-specific checks above are done.
                    if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sender.send(new Association6905363521Event());
                    }
                }
            }
        });
    }

    /**
     * Reports the column type of the optimistic-locking version: TIMESTAMP, INTEGER and BIGINT
     * each get their own event, and other types or non-standard basic types get none.
     */
    private void scanVersionProperty(
        VersionProperty versionProperty,
        ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                org.hibernate.type.Type versionType = versionProperty.getType();
                // Only AbstractStandardBasicType exposes a JDBC type descriptor here; other
                // version types are ignored.
                if (versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    JdbcType jdbcType = standardBasicType.getJdbcType();
                    int sqlType = jdbcType.getJdbcTypeCode();

                    // The java.sql.Types code selects the event; a SMALLINT version, for example,
                    // matches none of the three branches.
                    if (Types.TIMESTAMP == sqlType) {
                        sender.send(new Basic3255393660Event());
                    } else if (Types.INTEGER == sqlType) {
                        sender.send(new Basic9843724820Event());
                    } else if (Types.BIGINT == sqlType) {
                        sender.send(new Basic8944815987Event());
                    }
                }
            }
        });
    }

    /**
     * Any element type other than an entity type, whether basic, embeddable or otherwise, counts
     * as an element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bag, list and id-bag types count as list-like; sets, maps and arrays return false.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    /**
     * Only array-typed collections return true; lists are handled by isList.
     */
    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Maps a single-valued association to one of the ToOneAssociationType values; anything that is
     * neither a ManyToOneType nor a matching OneToOneType yields NOT_AVAILABLE.
     */
    private ToOneAssociationType getToOneAssociationType(
            EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();
        // A one-to-one that owns its foreign key is represented as a ManyToOneType marked logical
        // one-to-one, so that flag separates it from a plain many-to-one.
        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if (manyToOneType.isLogicalOneToOne()) {
                // The source entity's identifier generator is examined because @MapsId derives the
                // identifier from the association.
                Generator identifierGenerator = entityAttribute.getSource().getGenerator();
                // Only a generator whose class name begins with the PropertyBinder class name is
                // inspected further; any other generator leads to ONE_TO_ONE_WITHOUT_MAPS_ID.
                if (identifierGenerator.getClass().getName().startsWith("org.hibernate.boot.model.internal.PropertyBinder")) {
                    // The generator keeps the name of the property the identifier is copied from
                    // in a field named val$propertyName, read reflectively and possibly null.
                    String propertyName = (String) ReflectionUtils.getFieldValueOrNull(
                        identifierGenerator,
                        "val$propertyName"
                    );
                    // A reference to the target primary key, or a copied-from property equal to
                    // the association's property name, marks the association as using @MapsId.
                    if (manyToOneType.isReferenceToPrimaryKey()
                        || (propertyName != null && propertyName.equals(manyToOneType.getPropertyName()))
                    ) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
                // Reached by a logical one-to-one whose generator is not from PropertyBinder or
                // whose property name does not match.
                return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
            }
            // A ManyToOneType that is not a logical one-to-one is a plain many-to-one.
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            // Requires a real one-to-one whose foreign key direction is TO_PARENT, meaning the key
            // column lives on the other table.
            if(oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() ==
                ForeignKeyDirection.TO_PARENT) {
                return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
            }
        }
        // Collections, and one-to-one types that fail the test above, end here.
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * True for an owning one-to-many with no mappedBy property; a null or empty mappedBy both
     * count as absent.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse() &&
                StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * True when the attribute is a collection whose persister has a positive batch size; a batch
     * size of 0 or less, or any non-collection attribute, returns false.
     */
    private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // For example a collection mapped with a batch size of 10 returns true here.
                if(collectionPersister.getBatchSize() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the attribute is a collection whose persister is loadable by subselect;
     * single-valued associations always return false.
     */
    private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if(collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }
        return false;
    }

    private ManyToManyAssociationType getManyToManyAssociationType(
            EntityBasedAssociationAttribute entityAttribute,
            CollectionPersister collectionPersister,
            ScannerContext scannerContext
    ) {
        // Casts to BasicCollectionPersister, so callers must only pass persisters of many-to-many
        // collections, which is what the isManyToMany check in the caller ensures.
        EntityPersister otherSideEntityPersister =
                ((BasicCollectionPersister) collectionPersister).getElementPersister();
        EntityMetamodel otherSideEntityMetamodel =
                otherSideEntityPersister.getEntityMetamodel();
        // Scans every collection attribute of the target entity for one whose mappedBy names this
        // attribute.
        for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
            if(otherSideAttribute.getType().isCollectionType()) {
                CollectionType otherSideAttributeCollectionType =
                        (CollectionType) otherSideAttribute.getType();
                CollectionPersister otherSideCollectionPersister =
                        scannerContext.sessionFactory.getRuntimeMetamodels().getMappingMetamodel().
                                getCollectionDescriptor(otherSideAttributeCollectionType.getRole());
                // Matching compares only the attribute name with the other side's mappedBy, for
                // example tags on this side and mappedBy tags on the other.
                if(
                    entityAttribute.getName().equals(
                            otherSideCollectionPersister.getMappedByProperty()
                    )
                ) {
                    Object joinable = entityAttribute.getType().
                            getAssociatedJoinable(scannerContext.sessionFactory);
                    // The matched attribute is assumed to be an association attribute, since it is
                    // a collection with a mappedBy.
                    Object otherJoinable = ((EntityBasedAssociationAttribute)otherSideAttribute).getType().
                            getAssociatedJoinable(scannerContext.sessionFactory);

                    // Both sides must resolve to collection persisters before their join tables
                    // can be compared.
                    if(
                        joinable instanceof CollectionPersister &&
                        otherJoinable instanceof CollectionPersister
                    ) {
                        CollectionPersister joinableCollectionPersister =
                                (CollectionPersister) joinable;
                        CollectionPersister otherJoinableCollectionPersister =
                                (CollectionPersister) otherJoinable;
                        String tableName = joinableCollectionPersister.getTableName();
                        String otherSideTableName = otherJoinableCollectionPersister.getTableName();
                        // Sharing one join table confirms a bidirectional many-to-many; a
                        // different table lets the search continue.
                        if (tableName.equals(otherSideTableName)) {
                            return ManyToManyAssociationType.MANY_TO_MANY;
                        }
                    }
                }
            }
        }

        // Without a matching inverse side, the field or getter carrying the mapping annotations
        // decides.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
        if(entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field) entityAttributeMember;
            // A @OneToMany on the member means a one-to-many that uses a join table; @ManyToMany
            // means a many-to-many.
            if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if(entityAttributeMember instanceof Method) {
            Method entityAttributeMethod = (Method) entityAttributeMember;
            if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }
        // When no member is found or neither annotation is present, the attribute is treated as a
        // many-to-many.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Finds the Java field or getter method backing an association attribute through the
     * representation strategy's property-access map.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityRepresentationStrategy entityRepresentationStrategy =
                entityPersister.getRepresentationStrategy();
        // The map is read from the strategy's field named propertyAccessMap; a missing field
        // yields null and so a null member.
        Map propertyAccessMap =
                (Map) ReflectionUtils.getFieldValueOrNull(
                        entityRepresentationStrategy,
                        "propertyAccessMap"
                );
        if(propertyAccessMap != null) {
            PropertyAccess propertyAccess =
                    (PropertyAccess) propertyAccessMap.get(entityAttribute.getName());
            // Assumes the map holds an entry for every attribute name; getMember returns the Field
            // or Method used to read the value.
            return propertyAccess.getGetter().getMember();
        }
        return null;
    }

    /**
     * Builds the helper-method status for one direction: add and remove methods on
     * thisEntityClass, looked up with thatEntityClass passed to the helper, where an empty result
     * marks the method as missing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Decides whether a collection attribute is null on a freshly constructed entity, by reading
     * the field of the sample instance made in ScannerContext.
     */
    private boolean isCollectionNullByDefault(
            EntityBasedAssociationAttribute entityAttribute,
            ScannerContext scannerContext
    ) {
        Object entity = scannerContext.entity;
        // Skipped when no sample instance could be built or the entity is enhanced for lazy
        // loading.
        if(entity != null && !(
                scannerContext.entityPersister.getBytecodeEnhancementMetadata().
                        isEnhancedForLazyLoading())
        ) {
            // The field is looked up by the attribute name; if no field with that name is found
            // the check returns false.
            Field attributeField =
                    ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if(attributeField != null) {
                Object attributeDefaultValue =
                        ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                // For example a field declared without an initializer reads as null and returns
                // true, while one initialized to new ArrayList<>() returns false.
                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records whether the add and remove helper methods are absent for one direction of an
     * association.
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
         * Valid only when both methods exist; a missing add or a missing remove alone makes it
         * invalid.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Outcome of getManyToManyAssociationType, which returns MANY_TO_MANY when nothing else
     * matches.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Outcome of getToOneAssociationType; NOT_AVAILABLE covers collections and any association
     * that fits no other value.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Per-entity state built once in scan and shared by every check for that entity; nothing in it
     * is reused across entities.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final String entityName;
        private final Object entity;
        /**
         * The counters are mutable and start at zero for every entity, being raised by association
         * scanning and read by postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            this.entityName = entityPersister.getRootEntityName();
            // The sample instance is used only by isCollectionNullByDefault; when construction
            // fails it is null and that check is skipped.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counts the to-one associations of one entity that feed the SQL Server check in
         * postScanEntity.
         */
        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True when either counter is at least one, so a single many-to-one is enough.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }

        EntityMetadata getEntityMetadata() {
            return new EntityMetadata(entityClass, entityName);
        }
    }
}
