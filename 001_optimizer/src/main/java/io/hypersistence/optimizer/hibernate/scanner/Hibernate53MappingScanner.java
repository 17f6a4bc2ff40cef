/*
 * Walks every entity persister in a Hibernate session factory's metamodel and inspects its
 * mapping: the inheritance strategy, natural-id caching, the identifier generator and identifier
 * type, and each non-identifier attribute. For each mapping pattern it flags, it emits an event
 * through sendEvent. scan builds one ScannerContext per persister, holding the persister, its
 * metamodel, the mapped class, a sample instance made reflectively and counters of to-one
 * associations. The attribute checks increment those counters, and postScanEntity reads them once
 * all attributes of that entity have been visited. Each check body is wrapped in an Action handed
 * to the inherited executor, and nested checks are dispatched the same way. Association attributes
 * are classified through two private enums, using Hibernate type and persister flags plus JPA
 * annotations read from the attribute's field or getter.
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
 * <code>Hibernate53MappingScanner</code> is an entity mapping scanner for Hibernate 5.3.
 *
 */
public final class Hibernate53MappingScanner extends AbstractHibernate53Scanner {

    /**
     * Passes the configuration to the base scanner; executor, sender, dialect and
     * getSessionFactory used throughout this class are inherited rather than declared here.
     */
    public Hibernate53MappingScanner(ConfigContext configContext) {
        super(configContext);
    }

    /**
     * Entry point: runs the whole per-entity scan inside one Action, so the nested Actions created
     * by the helper methods are all dispatched from within it.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {

            @Override
            public void execute() {
                // The map is keyed by entity name, and each persister gets a fresh ScannerContext,
                // so the association counters and the sample instance never carry over from one
                // entity to the next.
                for(Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters().entrySet()) {
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                    // Entity-level checks run first and do not depend on each other;
                    // scanEntityIdentifier covers the identifier, which getProperties below does
                    // not return.
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // getProperties holds only the non-identifier attributes, including a version
                    // attribute if one is mapped, so every attribute except the identifier goes
                    // through scanEntityAttribute.
                    NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Called after the attribute loop because it reads manyToOneCount and
                    // oneToOneWithoutMapsIdCount, which the association scans increment.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Reports table-per-class hierarchies and string discriminators. Only the two persister kinds
     * tested here are considered; a joined-table persister matches neither branch and produces no
     * event.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {

            @Override
            public void execute() {

                EntityPersister entityPersister = scannerContext.entityPersister;

                if(entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    // A union-subclass persister is reported only when isMultiTable returns true.
                    if(unionSubclassEntityPersister.isMultiTable()) {
                        sendEvent(
                            scannerContext,
                            new TablePerClassInheritanceEvent(scannerContext.entityClass)
                        );
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Only the root of a single-table hierarchy is checked, because every subclass
                    // shares its discriminator column; checking subclasses too would repeat the
                    // same event once per subclass.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
                        // A discriminator typed as StringType triggers the event; integer or
                        // character discriminator types fall through silently.
                        if(singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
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

    /**
     * Flags entities that declare a natural identifier without enabling the natural-id cache.
     */
    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(new Action() {

            @Override
            public void execute() {

                EntityPersister entityPersister = scannerContext.entityPersister;

                // Both conditions are needed: an entity with no natural id, or one whose natural
                // id is already cached, produces no event.
                if(entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sendEvent(
                        scannerContext,
                        new NaturalIdCacheEvent(scannerContext.entityClass)
                    );
                }
            }
        });
    }

    /**
     * Not wrapped in an Action itself. It only picks which generator scan applies, and each of
     * those wraps its own body.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {

        EntityPersister entityPersister = scannerContext.entityPersister;
        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // Composite identifiers are backed by CompositeNestedGeneratedValueGenerator, whose
        // per-property sub-generators are scanned one by one; any other generator, including null,
        // goes through the basic path.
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
     * Classifies one generator through an if/else chain, then checks separately whether the
     * entity's identifier getter returns a primitive. A generator matching no branch still gets
     * that primitive check.
     */
    private void scanBasicIdentifierGenerator(
            IdentifierGenerator identifierGenerator,
            String identifierPropertyName,
            ScannerContext scannerContext) {

        executor.execute(new Action() {

            @Override
            public void execute() {
                // IdentityGenerator is tested inside the AbstractPostInsertGenerator branch, so
                // identity columns get their dedicated event and other post-insert generators get
                // the generic one.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
                        // The event records whether the dialect supports sequences, so a consumer
                        // can tell whether a sequence was available instead of identity.
                        sendEvent(
                            scannerContext,
                            new IdentityGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(),
                                dialect.supportsSequences())
                        );
                    } else {
                        sendEvent(
                            scannerContext,
                            new PostInsertGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName())
                        );
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // On a dialect without sequences, SequenceStyleGenerator falls back to a
                    // table-backed structure, so it is reported as a table generator with the
                    // sequence-support flag set to false.
                    if (!dialect.supportsSequences()) {
                        sendEvent(
                            scannerContext,
                            new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, false)
                        );
                    }

                    // Whatever the dialect, the generator's optimizer is then examined for the
                    // hi/lo algorithm.
                    Optimizer optimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(optimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // An explicit TableGenerator is reported unconditionally; the flag only says
                    // whether a sequence would have been possible on this dialect.
                    sendEvent(
                        scannerContext,
                        new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences())
                    );

                    // TableGenerator exposes its optimizer the same way as SequenceStyleGenerator,
                    // so both share the hi/lo check.
                    Optimizer optimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(optimizer, scannerContext);
                } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
                    // MultipleHiLoPerTableGenerator is both table-based and hi/lo, so it emits
                    // both events directly without an optimizer lookup.
                    sendEvent(
                        scannerContext,
                        new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences())
                    );

                    // Takes the property name from the persister rather than from the
                    // identifierPropertyName parameter.
                    sendEvent(
                        scannerContext,
                        new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName())
                    );
                }

                // Runs for every generator kind, after the classification above.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                // Skipped when the tuplizer exposes no identifier getter, so no primitive event is
                // possible in that case.
                if(identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();
                    // For example, an identifier declared as long has a primitive return type and
                    // triggers the event, while a Long identifier does not.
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

    /**
     * Handles generated parts of a composite identifier first, then checks each component property
     * for a primitive type, for both embedded-id and id-class mappings.
     */
    @SuppressWarnings("unchecked")
    private void scanCompositeIdentifierGenerator(
            CompositeNestedGeneratedValueGenerator identifierGenerator,
            ScannerContext scannerContext) {

        executor.execute(new Action() {

            @Override
            public void execute() {

                //JPA @EmbeddedId
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                // generationPlans is read reflectively by field name; a null result skips the
                // sub-generator pass but still allows the primitive-type check further down.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
                                identifierGenerator, "generationPlans");

                if(generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Each plan holds a sub-generator and an injector, both read reflectively;
                        // a plan is scanned only when both are present.
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
                                generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                        if (subGenerator != null && injector != null) {
                            // The injector's method name is passed as the property name, so events
                            // for a generated part of a composite key name that part rather than
                            // the whole identifier.
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }

                // componentType starts from the identifier property's own type (embedded-id case)
                // and may be replaced below by the identifier mapper type (id-class case).
                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

                // The identifier property is used only when it exists and its type is a
                // ComponentType; otherwise componentType stays null unless the id-class check sets
                // it.
                if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                //JPA @IdClass
                if(entityTuplizer instanceof AbstractEntityTuplizer) {

                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

                    // When the tuplizer carries an identifier mapper of ComponentType, it
                    // overrides the embedded-id type set above, because it is assigned last.
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if (identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                // With no component type resolved, no primitive check is done for the composite
                // parts.
                if(componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();

                    String[] componentProperties = componentType.getPropertyNames();

                    for(String componentProperty : componentProperties) {
                        // Each property name is turned back into its component index so the
                        // matching getter can be fetched from the component tuplizer; a part whose
                        // getter is null is skipped.
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
                        if(compositeIdentifierGetter != null) {
                            Class identifierClass = compositeIdentifierGetter.getReturnType();
                            if(identifierClass.isPrimitive()) {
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

    /**
     * Emits a hi/lo event when the optimizer of a sequence or table generator uses the hi/lo
     * algorithm.
     */
    private void scanEntitySequenceBasedIdentifier(
            Optimizer identifierOptimizer,
            ScannerContext scannerContext) {

        executor.execute(new Action() {

            @Override
            public void execute() {
                // Both the enhanced HiLoOptimizer and LegacyHiLoAlgorithmOptimizer count; any
                // other optimizer, or a null one, produces nothing.
                if(identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                    sendEvent(
                        scannerContext,
                        new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName())
                    );
                }
            }
        });
    }

    /**
     * Dispatches an attribute by its runtime kind; an attribute that is none of the three kinds
     * tested here produces no event.
     */
    private void scanEntityAttribute(NonIdentifierAttribute entityAttribute,
                                     ScannerContext scannerContext) {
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
     * Flags enums stored as strings, and eagerly loaded large-object columns.
     */
    private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute,
                                               final ScannerContext scannerContext) {
        executor.execute(new Action() {

            @Override
            public void execute() {

                Type attributeType = entityAttribute.getType();
                // Enum attributes reach this method as a CustomType wrapping Hibernate's EnumType
                // user type, so the enum check happens only inside this branch.
                if(attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();

                    if(userType instanceof EnumType) {
                        @SuppressWarnings("unchecked")
                        EnumType<Enum> enumType = (EnumType) userType;
                        // Only the first reported SQL type is examined; VARCHAR means the enum is
                        // stored by name, while an ordinal mapping reports a numeric SQL type and
                        // is not flagged.
                        int sqlTypes[] = enumType.sqlTypes();

                        if(Types.VARCHAR == (sqlTypes[0])) {
                            sendEvent(
                                scannerContext,
                                new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }
                    }
                } else if(isLobType(attributeType) && ! entityAttribute.isLazy()) {
                    // Reached only for a non-custom type that isLobType accepts and that is not
                    // lazily loaded; the event also records whether the column is updatable and
                    // whether dynamic update is on.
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

    /**
     * Uses isAssignableFrom, so SQLServer2005Dialect and every subclass of it qualify. The event
     * also needs at least one many-to-one or one-to-one-without-MapsId association, and it is
     * suppressed when dynamic update is enabled.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        if(SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) && scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()) {
            if(!scannerContext.entityMetamodel.isDynamicUpdate()) {
                // For example, an entity with two many-to-one associations and no one-to-one gets
                // an event carrying the counts 2 and 0.
                sendEvent(
                    scannerContext,
                    new SqlServerForeignKeyLockingEvent(
                        scannerContext.entityClass, scannerContext.associationInfo.manyToOneCount, scannerContext.associationInfo.oneToOneWithoutMapsIdCount)
                );
            }
        }
    }

    /**
     * Returns true only for an AbstractStandardBasicType whose SQL descriptor is one of the five
     * binary or large-text descriptor classes below; any other type, including CustomType, returns
     * false.
     */
    private boolean isLobType(Type attributeType) {

        if(attributeType instanceof AbstractStandardBasicType == false) {
            return false;
        }

        // The cast is safe at this point because the instanceof test above returned early for
        // every other type.
        AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;

        SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
        return
            sqlTypeDescriptor instanceof BlobTypeDescriptor ||
            sqlTypeDescriptor instanceof ClobTypeDescriptor ||
            sqlTypeDescriptor instanceof NClobTypeDescriptor ||
            sqlTypeDescriptor instanceof VarbinaryTypeDescriptor ||
            sqlTypeDescriptor instanceof LongNVarcharTypeDescriptor;
    }

    /**
     * Runs several independent checks on one association: fetch strategy, batch fetching,
     * subselect fetching, then either to-one classification or the collection checks. Several
     * events can fire for the same attribute.
     */
    private void scanEntityBasedAssociationAttribute(
            final EntityBasedAssociationAttribute entityAttribute,
            final ScannerContext scannerContext) {
        executor.execute(new Action() {

            @Override
            public void execute() {

                // FetchMode.JOIN marks eager fetching directly; the to-one checks below can still
                // turn a false here into true.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;

                AssociationType associationType = entityAttribute.getType();

                // For entity (to-one) associations not already join-fetched, eagerness is read
                // from EntityType's private eager field.
                if(!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

                    // Even when the association itself is lazy, a target entity whose metamodel is
                    // not lazy is still treated as eager fetching.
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
                        new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                }

                // Batch and subselect checks apply only to collections; to-one associations make
                // both helpers return false.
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

                // Classifies to-one associations; for collections it returns NOT_AVAILABLE, so
                // control reaches the collection branch further down.
                ToOneAssociationType type = getToOneAssociationType(entityAttribute);

                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == type) {
                    sendEvent(
                        scannerContext,
                        new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                    // Counted so that postScanEntity can weigh the SQL Server foreign-key locking
                    // case for this entity.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == type) {
                    // Plain many-to-one associations emit no event here and only raise the
                    // counter.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == type) {

                    // The parent-side event is skipped only when the entity is bytecode-enhanced
                    // and the association's private unwrapProxy field is true; for example,
                    // enhanced with unwrapProxy false still reports, with both flags in the event.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sendEvent(
                            scannerContext,
                            new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy)
                        );
                    }
                } else if (entityAttribute.getType().isCollectionType()) {
                    // Reached for collections, and also skipped for a one-to-one with MapsId,
                    // which is neither a collection nor one of the cases above.
                    CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition()
                        .getCollectionPersister();

                    // Extra-lazy collections are reported regardless of what the collection
                    // contains.
                    if(collectionPersister.isExtraLazy()) {
                        sendEvent(
                            scannerContext,
                            new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }

                    // Element collections hold non-entity values. A list, bag or idbag, or an
                    // array, gets a specific event first, and then every element collection also
                    // gets the generic ElementCollectionEvent, so a List of strings produces two
                    // events.
                    if (isElementCollection(collectionPersister)) {
                        if (isList(collectionPersister)) {
                            sendEvent(
                                scannerContext,
                                new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        } else if (isArray(collectionPersister)) {
                            sendEvent(
                                scannerContext,
                                new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }

                        sendEvent(
                            scannerContext,
                            new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        // Entity collections are split in order: a one-to-many with a join column
                        // and no mappedBy, then join-table mappings, then remaining mutable
                        // collections, which are treated as the parent side of a bidirectional
                        // one-to-many.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sendEvent(
                                scannerContext,
                                new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        } else if( collectionPersister.isManyToMany()) {
                            // Join-table collections are either a real many-to-many or a
                            // one-to-many mapped through a join table; the helper tells them
                            // apart.
                            ManyToManyAssociationType manyToManyType = getManyToManyAssociationType(
                                entityAttribute,
                                collectionPersister,
                                scannerContext);

                            if(manyToManyType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A BagType has no list index, so a many-to-many List mapped as a
                                // bag is reported.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sendEvent(
                                        scannerContext,
                                        new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName())
                                    );
                                }

                                // Cascading the delete action on a many-to-many is reported, since
                                // removing one side would cascade to shared rows.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                    sendEvent(
                                        scannerContext,
                                        new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName())
                                    );
                                }

                                // Only the inverse, mutable side is checked for add and remove
                                // synchronization helpers.
                                if( collectionPersister.isInverse() &&
                                    collectionPersister.isMutable()) {

                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    //子エンティティ側を先にチェックし、足りなければ親エンティティ側もチェックする
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                        getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                    // If the child class lacks a complete add/remove pair, the
                                    // parent class is tried. When both lack it, the event carries
                                    // the missing flags from the parent-class check.
                                    if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {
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
                            } else if(manyToManyType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                // A @OneToMany mapped through a join table is reported separately
                                // from a true many-to-many.
                                sendEvent(
                                    scannerContext,
                                    new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName())
                                );
                            }
                        } else if(collectionPersister.isMutable()) {
                            // For a mutable one-to-many that is neither unidirectional nor
                            // join-table based, only the parent entity class is searched for add
                            // and remove helpers.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                            BidirectionalSynchronizationMethodStatus status =
                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                            if(!status.isValid()) {
                                sendEvent(
                                    scannerContext,
                                    new BidirectionalSynchronizationEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName(),
                                        childEntityClass,
                                        status.isAddMethodMissing(),
                                        status.isRemoveMethodMissing()
                                    )
                                );
                            }
                        }
                    }

                    // Applies to every collection attribute, whichever branch above it took.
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

    /**
     * Reports the column type of a version attribute: timestamp, int, or bigint.
     */
    private void scanVersionProperty(
            final VersionProperty versionProperty,
            final ScannerContext scannerContext) {
        executor.execute(new Action() {

            @Override
            public void execute() {

                Type versionType = versionProperty.getType();

                if(versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;

                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                    // The JDBC type code decides the event; a version mapped to any other SQL
                    // type, such as SMALLINT, produces none.
                    int sqlType = sqlTypeDescriptor.getSqlType();

                    if(Types.TIMESTAMP == sqlType) {
                        sendEvent(
                            scannerContext,
                            new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName())
                        );
                    } else if(Types.INTEGER == sqlType) {
                        sendEvent(
                            scannerContext,
                            new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName())
                        );
                    } else if(Types.BIGINT == sqlType) {
                        sendEvent(
                            scannerContext,
                            new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Anything whose element type is not an EntityType counts as an element collection, for
     * example basic values or embeddables; entity collections report a ManyToOneType element,
     * which is an EntityType.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags, indexed lists and identifier bags are all treated as lists, since each maps a
     * java.util.List.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();

        return
            collectionType instanceof BagType ||
            collectionType instanceof ListType ||
            collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Sorts a to-one association into one of the enum kinds. A ManyToOneType is either a real
     * many-to-one or a foreign-key one-to-one, with or without a shared primary key; a
     * OneToOneType is reported only for the mappedBy side.
     */
    private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {

        AssociationType associationType = entityAttribute.getType();

        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;

            if(manyToOneType.isLogicalOneToOne()) {
                // A logical one-to-one whose owning entity does not take its identifier from a
                // ForeignGenerator cannot share the target's primary key, so it is classed as
                // without MapsId.
                IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
                if(!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                }

                ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                // A shared key is recognized when the foreign generator's property is this
                // association, or when the association references the target's primary key.
                if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                    manyToOneType.isReferenceToPrimaryKey()) {

                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }

            // Covers plain many-to-one, and also a logical one-to-one whose foreign generator
            // belongs to a different property and which does not reference the primary key.
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;

            // TO_PARENT marks the side that holds no foreign key column; it is classed as the
            // parent side only if its @OneToOne annotation has a non-empty mappedBy.
            if(oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

                OneToOne oneToOneAnnotation = null;

                // The annotation is read from a Field under field access or a Method under
                // property access; any other member leaves it null, and the result is
                // NOT_AVAILABLE.
                if(entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if(entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }

                if(oneToOneAnnotation != null && !oneToOneAnnotation.mappedBy().isEmpty()) {
                    return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                }
            }
        }

        // Returned for collections and for one-to-one sides that fail the checks above.
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * True only for a non-inverse one-to-many with no mappedBy property, meaning the collection
     * side owns the join column.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return
            collectionPersister.isOneToMany() &&
            !collectionPersister.isInverse() &&
            StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * Batch fetching counts only when the collection persister's batch size is positive; a
     * non-collection or a different persister kind returns false.
     */
    private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

                // A batch size of 0 or less means no batch fetching is configured.
                if(collectionPersister.getBatchSize() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors usesBatchFetch, but tests whether the collection persister is loadable by subselect.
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

    /**
     * Decides whether a join-table collection is a real many-to-many or a one-to-many through a
     * join table. With no mappedBy, the result is MANY_TO_MANY.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
            EntityBasedAssociationAttribute entityAttribute,
            CollectionPersister collectionPersister,
            ScannerContext scannerContext) {
        String mappedByProperty = collectionPersister.getMappedByProperty();

        //mappedByが設定されている場合は、相手側のマッピングとアノテーションから種別を判断する
        if(mappedByProperty == null ) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        } else {
            // With mappedBy set, the collection is cast to BasicCollectionPersister to reach the
            // element entity's persister, which describes the other side.
            BasicCollectionPersister basicCollectionPersister = (BasicCollectionPersister) collectionPersister;
            EntityPersister otherSideEntityPersister = basicCollectionPersister.getElementPersister();

            EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

            // Scans the other entity's collections for one whose mappedBy names this attribute and
            // which uses the same join table; such a pair is a real many-to-many.
            for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
                if(otherSideAttribute.getType().isCollectionType()) {
                    AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition)otherSideAttribute;
                    CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition()
                        .getCollectionPersister();

                    if( entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty()) ) {
                        // The table names compared are those of the two associated collection
                        // joinables, meaning the join tables, so only a matching table confirms
                        // the pairing.
                        String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                        EntityBasedAssociationAttribute otherSideEntityBasedAssociationAttribute = (EntityBasedAssociationAttribute)otherSideAttribute;
                        String otherSideTableName = otherSideEntityBasedAssociationAttribute.getType()
                            .getAssociatedJoinable(scannerContext.sessionFactory).getTableName();

                        if( tableName.equals(otherSideTableName) ) {
                            return ManyToManyAssociationType.MANY_TO_MANY;
                        }
                    }
                }
            }

            // Without a matching other side, the attribute's own annotation decides: @OneToMany
            // gives the join-table one-to-many, and @ManyToMany or no recognized annotation gives
            // MANY_TO_MANY.
            Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
            if(entityAttributeMember instanceof Field) {
                Field entityAttributeField = (Field) entityAttributeMember;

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
        }

        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Finds the Java member behind an attribute by looking up its index in the source persister's
     * metamodel and taking that getter's member, which is a Field or a Method depending on the
     * access type.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * A flag is true when ReflectionUtils finds no method of thisEntityClass with that prefix for
     * thatEntityClass. For example, an entity with addComment but no remove method gives false and
     * true, so isValid is false.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
        Class thisEntityClass,
        Class thatEntityClass) {

        return new BidirectionalSynchronizationMethodStatus(
            ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
            ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty());
    }

    /**
     * Returns true only when a sample instance exists, a field named after the attribute is found
     * on the entity class, and that field holds null right after construction.
     */
    private boolean isCollectionNullByDefault(
            EntityBasedAssociationAttribute entityAttribute,
            ScannerContext scannerContext) {

        Object entity = scannerContext.entity;

        // If the entity class could not be instantiated, the check cannot be done and the
        // collection is not reported.
        if(entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());

            if (attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);

                // For example, a field declared as List<Comment> comments with no initializer
                // reads null and is reported, while one initialized to new ArrayList<>() is not.
                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the same constant on every call, independent of the session factory or any scanned
     * mapping.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }

    /**
     * Kinds of to-one association; NOT_AVAILABLE covers collections and one-to-one sides without
     * mappedBy.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        /**
         * Counted, along with MANY_TO_ONE, toward the SQL Server foreign-key locking check in
         * postScanEntity.
         */
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Outcome of getManyToManyAssociationType; MANY_TO_MANY is also the fallback when nothing else
     * is proven.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Result of searching one entity class for add and remove helpers; each flag is true when no
     * matching method was found.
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
         * Valid only when both an add method and a remove method were found.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Per-entity state created once per persister in scan and shared by all checks on that entity;
     * everything is final except the counters inside associationInfo.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final Object entity;
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            entityMetamodel = entityPersister.getEntityMetamodel();
            entityClass = entityPersister.getMappedClass();

            // The sample instance is used only by isCollectionNullByDefault, which treats a null
            // instance as "cannot tell" and reports nothing.
            entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counts of to-one associations of the current entity, filled by
         * scanEntityBasedAssociationAttribute and read by postScanEntity.
         */
        static class AssociationInfo {

            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True when at least one many-to-one or one-to-one-without-MapsId association was
             * counted for this entity.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return (manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0);
            }
        }
    }

    /**
     * For an entity without a POJO class, its mapped class is Map, so the event's private
     * entityName field is set reflectively from the persister to identify which entity it
     * concerns.
     */
    private void sendEvent(ScannerContext scannerContext, Event event) {
        if(event instanceof EntityMappingEvent) {
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;

            if(entityMappingEvent.getEntityClass() == Map.class) {
                ReflectionUtils.setFieldValue(
                        entityMappingEvent,
                        "entityName",
                        scannerContext.entityPersister.getEntityName());
            }

        }

        // Every event is forwarded, whether or not it is an EntityMappingEvent.
        sender.send(event);
    }
}
