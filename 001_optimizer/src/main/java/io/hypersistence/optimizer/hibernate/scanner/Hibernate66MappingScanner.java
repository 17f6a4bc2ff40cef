/*
 * Walks every entity descriptor in the Hibernate mapping metamodel and sends a mapping event for
 * each pattern it finds in inheritance, natural-id caching, identifier generation, basic and
 * version attributes, and associations. scan() builds one ScannerContext per entity persister,
 * then runs the inheritance, cache and identifier checks, then scans each non-identifier
 * attribute, then runs postScanEntity. The context carries the session factory, the entity
 * metamodel, the mapped class, one instance made from that class, and to-one counters that the
 * association checks increment and postScanEntity reads. Each check is wrapped in an Action handed
 * to the inherited executor, and events go out through the inherited sender. Several checks read
 * Hibernate internals by private field name through ReflectionUtils and null-check the value
 * before use.
 */
package io.hypersistence.optimizer.hibernate.scanner;

import io.hypersistence.optimizer.core.action.Action;
import io.hypersistence.optimizer.core.config.ConfigContext;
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
import org.hibernate.id.CompositeNestedGeneratedValueGenerator.GenerationPlan;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.PostInsertIdentifierGenerator;
import org.hibernate.id.enhanced.HiLoOptimizer;
import org.hibernate.id.enhanced.LegacyHiLoAlgorithmOptimizer;
import org.hibernate.id.enhanced.Optimizer;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.internal.util.IndexedConsumer;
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
 * Relies on the executor, sender and dialect fields and the getSessionFactory() method inherited
 * from AbstractHibernateScanner; instances keep no per-scan state of their own, because all
 * per-entity state lives in ScannerContext.
 */
public final class Hibernate66MappingScanner extends AbstractHibernateScanner {

    public Hibernate66MappingScanner(ConfigContext context) {
        // The ConfigContext is passed straight to the superclass, which owns the executor, sender
        // and dialect used by every check below.
        super(context);
    }

    @Override
    public final void scan() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Each entity descriptor gets a fresh ScannerContext, so the to-one counters that
                // postScanEntity reads start at zero for every entity and never carry over from
                // the one before.
                getSessionFactory().getMappingMetamodel().streamEntityDescriptors().forEach(
                    entityPersister -> {
                        // Building the context also tries to instantiate the entity class once;
                        // that instance is what isCollectionNullByDefault later inspects for
                        // collection fields left null.
                        ScannerContext scannerContext = new ScannerContext(entityPersister);

                        // These three checks read only the persister and its identifier, so they
                        // do not depend on the attribute scan that follows.
                        scanEntityInheritance(scannerContext);
                        scanEntityCache(scannerContext);
                        scanEntityIdentifier(scannerContext);

                        // getProperties returns only the non-identifier attributes; the identifier
                        // was already handled by scanEntityIdentifier, so it is not scanned twice.
                        NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

                        for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                            scanEntityAttribute(entityAttribute, scannerContext);
                        }

                        // Called last, after every attribute has been handed to
                        // scanEntityAttribute, because it reads the many-to-one and one-to-one
                        // counters that those attribute scans increment.
                        postScanEntity(scannerContext);
                    }
                );
            }
        });
    }

    /**
     * Checks the inheritance strategy from the concrete persister class; persisters that are
     * neither union-subclass nor single-table send nothing here.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;

                if ( entityPersister instanceof UnionSubclassEntityPersister ) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = ( UnionSubclassEntityPersister ) entityPersister;

                    // A union-subclass persister sends its event only when it reports more than
                    // one table.
                    if(unionSubclassEntityPersister.isMultiTable() ) {
                        sender.send( new Inheritance4741729644Event() );
                    }
                } else if ( entityPersister instanceof SingleTableEntityPersister ) {
                    SingleTableEntityPersister singleTableEntityPersister = ( SingleTableEntityPersister ) entityPersister;
                    // Every entity in a single-table hierarchy has its own
                    // SingleTableEntityPersister; comparing the root name with the entity name
                    // lets only the root report. Example: Root with subclasses A and B gives three
                    // persisters, but only Root passes, so the event goes out once per hierarchy.
                    if (
                        singleTableEntityPersister.getRootEntityName().equals(
                        singleTableEntityPersister.getEntityName()) ) {

                        // The null check comes first so that a hierarchy without a discriminator
                        // sends nothing, and getJdbcType is only called on a present discriminator
                        // type.
                        if (
                            singleTableEntityPersister.getDiscriminatorType() != null &&
                            singleTableEntityPersister.getDiscriminatorType().getJdbcType().isString()
                        ) {
                            sender.send( new Inheritance8595998791Event() );
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends Cache2675130729Event when the entity declares a natural identifier but no natural-id
     * cache; entities without a natural identifier never report.
     */
    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;

                if ( entityPersister.hasNaturalIdentifier() &&
                    !entityPersister.hasNaturalIdCache() ) {
                    sender.send( new Cache2675130729Event() );
                }
            }
        });
    }

    /**
     * Chooses between the composite and the single-value path by generator type; this method is
     * not wrapped in an Action itself because each path queues its own.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        Generator identifierGenerator = entityPersister.getGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A composite identifier carries a CompositeNestedGeneratedValueGenerator whose generation
        // plans each hold a sub-generator, so those are scanned one by one instead of the
        // composite generator itself.
        if ( identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator(
                ( CompositeNestedGeneratedValueGenerator ) identifierGenerator,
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
     * Classifies one generator into at most one of the post-insert, sequence-style or table
     * branches, then separately checks whether the entity identifier is declared with a primitive
     * Java type; the primitive check runs even when no generator branch matched.
     */
    private void scanBasicIdentifierGenerator(
            Generator identifierGenerator,
            String identifierPropertyName,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators are split in two: an IdentityGenerator sends
                // Identifier192869363Event and any other post-insert generator sends
                // Identifier4313379358Event.
                if ( identifierGenerator instanceof PostInsertIdentifierGenerator ) {
                    if ( identifierGenerator instanceof IdentityGenerator ) {
                        sender.send( new Identifier192869363Event() );
                    } else {
                        sender.send( new Identifier4313379358Event() );
                    }
                } else if ( identifierGenerator instanceof SequenceStyleGenerator ) {
                    // When the dialect reports no sequence support, a sequence-style generator
                    // sends Identifier6334053691Event, the same event the TableGenerator branch
                    // always sends.
                    if ( !dialect.getSequenceSupport().supportsSequences() ) {
                        sender.send( new Identifier6334053691Event() );
                    }

                    // The optimizer goes on to scanEntitySequenceBasedIdentifier, which only looks
                    // for hi/lo optimizers; a null optimizer sends nothing there.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if ( identifierGenerator instanceof TableGenerator ) {
                    sender.send( new Identifier6334053691Event() );

                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }

                EntityIdentifierMapping entityIdentifierMapping =
                    scannerContext.entityPersister.getIdentifierMapping();

                // The property access is read from a private field of the identifier mapping by
                // name; when that read yields null, the primitive-type check below is skipped.
                PropertyAccess propertyAccess = (PropertyAccess) ReflectionUtils.getFieldValueOrNull(
                    entityIdentifierMapping,
                    "propertyAccess"
                );

                if ( propertyAccess != null ) {
                    // getReturnType gives a java.lang.reflect.Type, and only plain Class values
                    // are tested, so parameterized types never report. Example: a long identifier
                    // sends Identifier3384873548Event, a Long identifier does not.
                    java.lang.reflect.Type identifierType = propertyAccess.getGetter().getReturnType();
                    if ( identifierType instanceof Class) {
                        Class identifierClass = (Class) identifierType;
                        if ( identifierClass.isPrimitive() ) {
                            sender.send( new Identifier3384873548Event() );
                        }
                    }
                }
            }
        });
    }

    /**
     * Scans each sub-generator of a composite identifier through scanBasicIdentifierGenerator,
     * then checks each part of the composite key for a primitive Java type.
     */
    private void scanCompositeIdentifierGenerator(
            CompositeNestedGeneratedValueGenerator identifierGenerator,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                scannerContext.entityPersister.getEntityMetamodel();

                // The generation plans are read from a private field by name; if the read yields
                // null, the sub-generator scan is skipped and only the primitive-part check below
                // runs.
                List<GenerationPlan> generationPlans = ( List<GenerationPlan> ) ReflectionUtils.getFieldValueOrNull(
                    identifierGenerator,"generationPlans"
                );

                if (generationPlans != null) {
                    for ( GenerationPlan generationPlan : generationPlans ) {
                        // Each plan's sub-generator and injector are also read by private field
                        // name, and a plan is scanned only when both reads give a value.
                        IdentifierGenerator subGenerator =
                            (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,"subgenerator"
                            );
                        Setter injector =
                            (Setter) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,
                                "injector"
                            );

                        if (subGenerator != null && injector != null) {
                            // Queues a separate Action per sub-generator, with the injector's
                            // method name as the property name argument.
                            scanBasicIdentifierGenerator(
                                subGenerator,
                                injector.getMethodName(),
                                scannerContext
                            );
                        }
                    }
                }

                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                // Per-part checks run only when the identifier property is typed as a
                // ComponentType; any other identifier type leaves componentType null and ends the
                // method here.
                if ( identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = ( ComponentType ) identifierProperty.getType();
                }

                if ( componentType != null ) {

                    EntityIdentifierMapping entityIdentifierMapping =
                        scannerContext.entityPersister.getIdentifierMapping();

                    // Two composite shapes are handled: a non-aggregated identifier exposes its
                    // parts through the identifier value mapper, and an embedded identifier
                    // exposes them through its embeddable mapping type. Any other identifier
                    // mapping class sends nothing.
                    if ( entityIdentifierMapping instanceof NonAggregatedIdentifierMapping ) {
                        NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping =
                            ( NonAggregatedIdentifierMapping ) entityIdentifierMapping;
                        NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper =
                            nonAggregatedIdentifierMapping.getIdentifierValueMapper();

                        // The cast picks the IndexedConsumer overload of forEachAttribute; the
                        // index is not used by the check.
                        identifierValueMapper.forEachAttribute(
                            (IndexedConsumer< SingularAttributeMapping >) (index, singularAttributeMapping) -> {
                                java.lang.reflect.Type identifierType =
                                    singularAttributeMapping.getPropertyAccess().getGetter().getReturnType();

                                if (identifierType instanceof Class) {
                                    Class identifierClass = ( Class ) identifierType;
                                    if ( identifierClass.isPrimitive() ) {
                                        // One event is sent per primitive part, so a key with two
                                        // primitive long parts sends Identifier3384873548Event
                                        // twice.
                                        sender.send(new Identifier3384873548Event());
                                    }
                                }
                            }
                        );
                    } else if ( entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl ) {
                        EmbeddedIdentifierMappingImpl embeddedIdentifierMapping =
                            ( EmbeddedIdentifierMappingImpl ) entityIdentifierMapping;
                        // The embeddable type descriptor supplies the key's attribute mappings,
                        // each with its own property access and getter.
                        EmbeddableMappingType embeddableMappingType = embeddedIdentifierMapping.getEmbeddableTypeDescriptor();

                        embeddableMappingType.forEachAttributeMapping(
                            attributeMapping -> {
                                Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();

                                java.lang.reflect.Type identifierType = compositeIdentifierGetter.getReturnType();
                                if (identifierType instanceof Class) {
                                    Class identifierClass = ( Class ) identifierType;
                                    if ( identifierClass.isPrimitive() ) {
                                        // As in the non-aggregated branch, each primitive part
                                        // sends its own event; wrapper and non-Class types send
                                        // nothing.
                                        sender.send(new Identifier3384873548Event());
                                    }
                                }
                            }
                        );
                    }
                }
            }
        });
    }

    /**
     * Shared by the sequence-style and table branches; sends Identifier3639790215Event when the
     * optimizer is either the current or the legacy hi/lo optimizer, and sends nothing for any
     * other optimizer or for null.
     */
    private void scanEntitySequenceBasedIdentifier(
            Optimizer identifierOptimizer,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if ( identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer ) {
                    sender.send( new Identifier3639790215Event() );
                }
            }
        });
    }

    /**
     * Routes an attribute to the association, basic or version scan; the branches are exclusive,
     * so each attribute goes to at most one of them, and other attribute kinds are ignored.
     */
    private void scanEntityAttribute(
            NonIdentifierAttribute entityAttribute,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if ( entityAttribute instanceof EntityBasedAssociationAttribute ) {
                    scanEntityBasedAssociationAttribute(
                        ( EntityBasedAssociationAttribute ) entityAttribute,
                        scannerContext
                    );
                } else if ( entityAttribute instanceof EntityBasedBasicAttribute ) {
                    scanEntityBasedBasicAttribute(
                        ( EntityBasedBasicAttribute ) entityAttribute,
                        scannerContext
                    );
                }  else if ( entityAttribute instanceof VersionProperty ) {
                    scanVersionProperty(
                        ( VersionProperty ) entityAttribute,
                        scannerContext
                    );
                }
            }
        });
    }

    /**
     * Checks one basic attribute for two patterns: an enum stored in a single VARCHAR column, and
     * a LOB-like column that is loaded eagerly.
     */
    private void scanEntityBasedBasicAttribute(
            EntityBasedBasicAttribute entityAttribute,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                org.hibernate.type.Type attributeType = entityAttribute.getType();

                if ( attributeType instanceof BasicType) {
                    BasicType basicType = (BasicType) attributeType;
                    // The SQL type codes are resolved against the session factory and hold one
                    // code per mapped column.
                    int[] sqlTypes = basicType.getSqlTypeCodes(scannerContext.sessionFactory);

                    // An enum attribute reports only when it maps to exactly one column whose code
                    // is Types.VARCHAR (12); an enum mapped to an integer code or to several
                    // columns sends nothing.
                    if ( Enum.class.isAssignableFrom( basicType.getJavaType() ) ) {
                        if ( sqlTypes.length == 1 ) {
                            if ( sqlTypes[0] == Types.VARCHAR ) {
                                sender.send(new Basic2998504652Event());
                            }
                        }
                    }

                    // isLobType decides from the JDBC type class, and the event is sent only when
                    // the attribute is not marked lazy.
                    if ( isLobType( attributeType ) ) {
                        if ( !entityAttribute.isLazy() ) {
                            entityAttribute.isUpdateable();
                            scannerContext.entityMetamodel.isDynamicUpdate();

                            sender.send(new Basic7290321656Event());
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends Association9379158467Event when all of these hold: the dialect is SQLServerDialect or
     * a subclass, the entity has at least one many-to-one or one-to-one without MapsId, and
     * dynamic update is off. Example: manyToOneCount 2 with dynamic update off on that dialect
     * sends the event once.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // isAssignableFrom on the dialect's runtime class also matches subclasses of
        // SQLServerDialect, not just the class itself.
        if ( SQLServerDialect.class.isAssignableFrom( dialect.getClass() ) ) {
            if ( scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() ) {
                if ( !scannerContext.entityMetamodel.isDynamicUpdate() ) {
                    sender.send( new Association9379158467Event() );
                }
            }
        }
    }

    /**
     * Returns true only for an AbstractStandardBasicType whose JDBC type is a blob, clob, nclob,
     * varbinary or long nvarchar descriptor; any other type implementation returns false without
     * looking further.
     */
    private boolean isLobType(org.hibernate.type.Type attributeType) {
        if ( attributeType instanceof AbstractStandardBasicType ) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            JdbcType jdbcType = standardBasicType.getJdbcType();

            if ( jdbcType instanceof BlobJdbcType ||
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
     * fetching, to-one classification and counting, and the collection checks. Events are sent in
     * that order.
     */
    private void scanEntityBasedAssociationAttribute(
            EntityBasedAssociationAttribute entityAttribute,
            ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode counts as eager outright; the checks below only run when it is
                // not JOIN.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;

                AssociationType associationType = entityAttribute.getType();
                // Only to-one entity types are looked at further; a collection is counted as eager
                // only through a JOIN fetch mode.
                if ( !eagerFetching ) {
                    if ( associationType instanceof EntityType) {
                        EntityType entityType = (EntityType) associationType;
                        eagerFetching = entityType.isEager( null );

                        Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory() );

                        if ( joinable instanceof EntityPersister) {
                            EntityPersister joinableEntityPersister = (EntityPersister) joinable;

                            // If the target entity's metamodel is not lazy, the association counts
                            // as eager whatever isEager returned.
                            if ( !joinableEntityPersister.getEntityMetamodel().isLazy() ) {
                                eagerFetching = true;
                            }
                        }
                    }
                }

                if ( eagerFetching ) {
                    sender.send(
                        new EagerFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                        )
                    );
                }

                // usesBatchFetch and usesSubSelectFetch both return false for non-collection
                // associations, so these two events only come from collections.
                if ( usesBatchFetch( entityAttribute,  scannerContext ) ) {
                    sender.send( new Fetching3589409627Event() );
                }

                if ( usesSubSelectFetch( entityAttribute,  scannerContext ) ) {
                    sender.send( new Fetching2932477991Event() );
                }

                // The classification drives the branch chain below; ONE_TO_ONE_WITH_MAPS_ID and
                // NOT_AVAILABLE match none of the to-one branches and fall through to the
                // collection test.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType( entityAttribute );

                if ( ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType ) {
                    sender.send(
                        new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                        )
                    );
                    // This counter and manyToOneCount feed AssociationInfo, which postScanEntity
                    // reads once all attributes are done.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if ( ToOneAssociationType.MANY_TO_ONE == toOneAssociationType ) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if ( ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType ) {
                    if ( associationType instanceof OneToOneType) {
                        OneToOneType oneToOneType = (OneToOneType) associationType;
                        // isInstrumented tells whether the owning entity is bytecode-enhanced; the
                        // event is sent only for entities that are not.
                        boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                        // A parent-side one-to-one reports when it is nullable or does not
                        // reference the primary key, and only without enhancement. Example: a
                        // nullable parent-side one-to-one on a plain entity sends
                        // Association934543432Event.
                        if ( oneToOneType.isNullable() || !oneToOneType.isReferenceToPrimaryKey() ) {
                            if ( !enhancedForLazyLoading ) {
                                sender.send( new Association934543432Event() );
                            }
                        }
                    }
                } else if ( entityAttribute.getType().isCollectionType() ) {
                    CollectionType collectionType = ( CollectionType ) entityAttribute.getType();

                    // The collection persister is looked up by the collection role in the mapping
                    // metamodel; the remaining checks use it rather than the attribute.
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels()
                        .getMappingMetamodel()
                        .getCollectionDescriptor( collectionType.getRole() );

                    // Extra-lazy collections send Fetching6280375706Event whatever their element
                    // type.
                    if ( collectionPersister.isExtraLazy() ) {
                        sender.send( new Fetching6280375706Event() );
                    }

                    // Any collection whose element type is not an entity type counts as an element
                    // collection. Lists, bags and identifier bags send one event and arrays
                    // another, and ElementCollectionEvent is sent in every case.
                    if ( isElementCollection( collectionPersister ) ) {
                        if ( isList( collectionPersister ) ) {
                            sender.send( new Association3269507280Event() );
                        } else if ( isArray( collectionPersister ) ) {
                            sender.send( new Association410542408Event() );
                        }

                        sender.send(
                            new ElementCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                            )
                        );
                    } else if ( collectionPersister.getElementType() instanceof ManyToOneType ) {
                        if ( isUnidirectionalOneToManyWithJoinColumn( collectionPersister ) ) {
                            sender.send(
                                new UnidirectionalOneToManyEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                                )
                            );
                        } else if ( collectionPersister.isManyToMany() ) {
                            // getManyToManyAssociationType casts to BasicCollectionPersister,
                            // which is why it is only called inside this isManyToMany branch.
                            ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
                                entityAttribute,
                                collectionPersister,
                                scannerContext
                            );
                            // For a true many-to-many, a bag sends Association3890524098Event, a
                            // cascade that includes delete sends ManyToManyCascadeRemoveEvent, and
                            // an inverse mutable side is checked for add and remove
                            // synchronization methods.
                            if ( manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY ) {
                                if ( entityAttribute.getType() instanceof BagType) {
                                    sender.send( new Association3890524098Event() );
                                }

                                if ( entityAttribute.getCascadeStyle().doCascade( CascadingActions.DELETE ) ) {
                                    sender.send( new ManyToManyCascadeRemoveEvent( scannerContext.entityClass, entityAttribute.getName() ) );
                                }

                                if ( collectionPersister.isInverse() && collectionPersister.isMutable() ) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                    // The child side is checked first and the parent only when the
                                    // child lacks a full pair, so the event is sent only when
                                    // neither class has both an add and a remove method for the
                                    // other. Example: Tag lacks them but Post has both, so nothing
                                    // is sent.
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
                                        childEntityClass,
                                        parentEntityClass
                                    );

                                    if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
                                        bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
                                            parentEntityClass,
                                            childEntityClass
                                        );
                                        if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
                                            sender.send( new Association2903539434Event() );
                                        }
                                    }
                                }
                            } else if ( manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY ) {
                                sender.send( new Association8154031573Event() );
                            }
                        } else if ( collectionPersister.isMutable() ) {
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
                                parentEntityClass,
                                childEntityClass
                            );
                            if ( !bidirectionalSynchronizationMethodStatus.isValid() ) {
                                sender.send( new Association2903539434Event() );
                            }
                        }
                    }

                    // This check applies to every collection attribute, whether element collection
                    // or entity collection, after the branch above has run.
                    if ( isCollectionNullByDefault(entityAttribute, scannerContext) ) {
                        sender.send( new Association6905363521Event() );
                    }
                }
            }
        });
    }

    /**
     * Sends one of three events depending on the version column's JDBC type code: TIMESTAMP,
     * INTEGER or BIGINT. Any other code, or a version type that is not an
     * AbstractStandardBasicType, sends nothing.
     */
    private void scanVersionProperty(
        VersionProperty versionProperty,
        ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                org.hibernate.type.Type versionType = versionProperty.getType();

                if ( versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    JdbcType jdbcType = standardBasicType.getJdbcType();

                    int sqlType = jdbcType.getJdbcTypeCode();

                    if ( Types.TIMESTAMP == sqlType ) {
                        sender.send( new Basic3255393660Event() );
                    } else if ( Types.INTEGER == sqlType ) {
                        sender.send( new Basic9843724820Event() );
                    } else if ( Types.BIGINT == sqlType ) {
                        sender.send( new Basic8944815987Event() );
                    }
                }
            }
        });
    }

    private boolean isElementCollection(CollectionPersister collectionPersister) {
        // True for basic and embeddable elements alike, since only EntityType elements are
        // excluded.
        return !( collectionPersister.getElementType() instanceof EntityType );
    }

    /**
     * Bags, lists and identifier bags all count as list-like here; sets, maps and arrays return
     * false, and arrays are caught separately by isArray.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return  collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Classifies a to-one attribute from its Hibernate type and the owning entity's identifier
     * generator. A many-to-one type that is a logical one-to-one is split by whether the
     * identifier is derived through a ForeignGenerator, and a one-to-one type reports only its
     * parent side.
     */
    private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();
        if ( associationType instanceof ManyToOneType ) {
            ManyToOneType manyToOneType = ( (ManyToOneType) associationType );
            if ( manyToOneType.isLogicalOneToOne() ) {
                // The generator belongs to the attribute's source persister, meaning the entity
                // that owns this association.
                Generator identifierGenerator = entityAttribute.getSource().getGenerator();
                if ( !( identifierGenerator instanceof ForeignGenerator ) ) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                    // A ForeignGenerator counts as MapsId when it targets this association's
                    // property or when the association references the primary key. Example:
                    // generator property "post" with association property "post" gives
                    // ONE_TO_ONE_WITH_MAPS_ID; any other ForeignGenerator case falls to
                    // MANY_TO_ONE.
                    if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                            manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }

            // Plain many-to-one associations, and logical one-to-ones that fail the
            // ForeignGenerator test, end up here.
            return ToOneAssociationType.MANY_TO_ONE;
        }  else if ( associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = ( OneToOneType) associationType;

            if ( oneToOneType.isOneToOne() ) {
                // Only a one-to-one whose foreign key points to the parent is the parent side;
                // every other one-to-one, and every collection, gets NOT_AVAILABLE.
                if ( oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT ) {
                    return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * True only for an owning (non-inverse) one-to-many persister with a mappedBy property that is
     * null or empty.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() &&
            !collectionPersister.isInverse() &&
            StringUtils.isNullOrEmpty( collectionPersister.getMappedByProperty() );
    }

    /**
     * Returns true for a collection attribute whose collection persister has a batch size above
     * zero; non-collection attributes, and joinables that are not AbstractCollectionPersister,
     * return false.
     */
    private boolean usesBatchFetch(
        EntityBasedAssociationAttribute entityAttribute,
        ScannerContext scannerContext) {

        AssociationType associationType = entityAttribute.getType();

        if ( associationType.isCollectionType() ) {
            Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
            if ( joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

                return collectionPersister.getBatchSize() > 0;
            }
        }

        return false;
    }

    /**
     * Same lookup as usesBatchFetch, but returns whether the collection persister is
     * subselect-loadable.
     */
    private boolean usesSubSelectFetch(
        EntityBasedAssociationAttribute entityAttribute,
        ScannerContext scannerContext) {

        AssociationType associationType = entityAttribute.getType();

        if ( associationType.isCollectionType() ) {
            Joinable joinable = associationType.getAssociatedJoinable( scannerContext.sessionFactory );
            if ( joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

                return collectionPersister.isSubselectLoadable();
            }
        }

        return false;
    }

    /**
     * Separates real many-to-many mappings from one-to-many mappings that Hibernate persists
     * through a join table with a many-to-many persister.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * First looks on the target entity for a collection mapped by this attribute that uses the
     * same table, which identifies a bidirectional many-to-many. Otherwise it reads the JPA
     * annotation on the attribute's field or getter, and defaults to MANY_TO_MANY when neither
     * annotation nor member is found.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
        EntityBasedAssociationAttribute entityAttribute,
        CollectionPersister collectionPersister,
        ScannerContext scannerContext) {

        // Precondition: the caller has checked isManyToMany, and the cast gives access to the
        // persister of the element entity, meaning the other side.
        EntityPersister otherSideEntityPersister = ( ( BasicCollectionPersister ) collectionPersister ).getElementPersister();
        EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

        for ( NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties() ) {
            if ( otherSideAttribute.getType().isCollectionType() ) {
                CollectionType otherSideAttributeCollectionType = ( CollectionType ) otherSideAttribute.getType();
                CollectionPersister otherSideCollectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels()
                    .getMappingMetamodel()
                    .getCollectionDescriptor( otherSideAttributeCollectionType.getRole() );

                // A match needs both the mappedBy name to equal this attribute's name and, below,
                // the join table names to be equal; a name match with a different table keeps
                // searching.
                if ( entityAttribute.getName().equals( otherSideCollectionPersister.getMappedByProperty() ) ) {

                    String tableName = entityAttribute.getType().getAssociatedJoinable( scannerContext.sessionFactory ).getTableName();
                    // The other-side attribute is a collection here, so it is an association
                    // attribute and the cast holds for the table lookup.
                    String otherSideTableName = ( ( EntityBasedAssociationAttribute ) otherSideAttribute ).getType().getAssociatedJoinable( scannerContext.sessionFactory ).getTableName();

                    if ( tableName.equals( otherSideTableName ) ) {
                        return ManyToManyAssociationType.MANY_TO_MANY;
                    }
                }
            }
        }

        // Reached when no bidirectional partner was found; the member decides the kind from its
        // @OneToMany or @ManyToMany annotation, and @OneToMany is checked first.
        Member entityAttributeMember = getEntityAttributeMember( entityAttribute );
        if ( entityAttributeMember instanceof Field ) {
            Field entityAttributeField = ( Field ) entityAttributeMember;

            if ( entityAttributeField.getAnnotation( OneToMany.class ) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            }

            if ( entityAttributeField.getAnnotation( ManyToMany.class ) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if ( entityAttributeMember instanceof Method ) {
            Method entityAttributeMethod = ( Method ) entityAttributeMember;

            if ( entityAttributeMethod.getAnnotation( OneToMany.class ) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            }

            if ( entityAttributeMethod.getAnnotation( ManyToMany.class ) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        // Used when the member is null, neither field nor method, or carries neither annotation.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Finds the Java field or method behind an attribute by reading the representation strategy's
     * property access map by private field name, keyed by attribute name. Returns null when that
     * map cannot be read, which makes the caller fall back to MANY_TO_MANY.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityRepresentationStrategy entityRepresentationStrategy = entityPersister.getRepresentationStrategy();
        Map propertyAccessMap = ( Map ) ReflectionUtils.getFieldValueOrNull(
            entityRepresentationStrategy,
            "propertyAccessMap"
        );

        if (propertyAccessMap != null) {
            PropertyAccess propertyAccess = (PropertyAccess) propertyAccessMap.get(entityAttribute.getName());
            return propertyAccess.getGetter().getMember();
        }

        return null;
    }

    /**
     * Builds a status whose missing flags are true when ReflectionUtils finds no method on the
     * first class starting with "add", or with "remove", for the second class.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
        Class thisEntityClass,
        Class thatEntityClass) {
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
     * Holds whether the add and remove synchronization methods were found for one class pair.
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
         * Valid only when both methods exist. Example: add present and remove missing gives false,
         * which counts as unsynchronized.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Returns true when the instance built in ScannerContext leaves the collection field null.
     * Example: a field declared without an initializer gives true, one initialized to a new
     * ArrayList gives false.
     */
    private boolean isCollectionNullByDefault(
        EntityBasedAssociationAttribute entityAttribute,
        ScannerContext scannerContext) {

        Object entity = scannerContext.entity;

        // Skipped, returning false, when no instance could be built or when the entity is enhanced
        // for lazy loading.
        if (entity != null && !scannerContext.entityPersister.getBytecodeEnhancementMetadata().isEnhancedForLazyLoading()) {
            // The field is looked up by attribute name on the mapped class, so an attribute with
            // no field of the same name returns false.
            Field attributeField = ReflectionUtils.getFieldOrNull(
                scannerContext.entityClass,
                entityAttribute.getName()
            );

            if ( attributeField != null ) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull( entity, attributeField );

                if ( attributeDefaultValue == null ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Result of getToOneAssociationType; NOT_AVAILABLE covers collections, child-side one-to-ones
     * and any other association type.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Per-entity state created once in scan() and shared by every check queued for that entity,
     * including the counters that postScanEntity reads last.
     */
    private static final class ScannerContext {

        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * Can be null; isCollectionNullByDefault checks that before reading any field from it.
         */
        private final Object entity;
        /**
         * Starts with both counters at zero for each entity, since a new context is built per
         * persister.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // Running the entity's constructor once here gives the default field values that the
            // null-collection check compares against.
            this.entity = ReflectionUtils.newInstanceOrNull( entityClass );
        }

        /**
         * Counts to-one associations seen on the entity; scanEntityBasedAssociationAttribute
         * increments the counters and postScanEntity reads the result.
         */
        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True when either counter is above zero. Example: one many-to-one and no one-to-one
             * without MapsId gives true.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }
}
