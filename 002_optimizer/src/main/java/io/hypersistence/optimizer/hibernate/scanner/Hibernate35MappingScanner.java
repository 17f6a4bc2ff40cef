/*
 * Walks Hibernate's mapping metadata for every entity persister and reports mapping choices as
 * events through the inherited sender. For each entity, scan builds one ScannerContext that holds
 * the entity's persister, metamodel, mapped class, a sample instance and association counters. It
 * checks the entity's inheritance and identifier, then each attribute and the version attribute,
 * and finally runs an entity-level check that reads the counters the attribute checks filled in.
 * Each check is wrapped in an Action and handed to the inherited executor, and checks can nest
 * further Actions. Hibernate internals that have no public accessor, such as the persister map,
 * batch sizes and proxy flags, are read by field name through ReflectionUtils.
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

import org.hibernate.EntityMode;
import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.CascadingAction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.id.AbstractPostInsertGenerator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.MultipleHiLoPerTableGenerator;
import org.hibernate.id.TableHiLoGenerator;
import org.hibernate.id.enhanced.Optimizer;
import org.hibernate.id.enhanced.OptimizerFactory;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.hibernate.id.enhanced.TableGenerator;
import org.hibernate.intercept.FieldInterceptionHelper;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.tuple.IdentifierProperty;
import org.hibernate.tuple.StandardProperty;
import org.hibernate.tuple.component.ComponentTuplizer;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.EntityTuplizer;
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
import org.hibernate.usertype.UserType;

/**
 * <code>Hibernate35MappingScanner</code> scans the Hibernate mapping metadata.
 *
 */
public final class Hibernate35MappingScanner extends AbstractHibernate35Scanner {

    /**
     * Passes the configuration to the base scanner, which supplies the executor, sender, dialect
     * and session factory used below.
     */
    public Hibernate35MappingScanner(ConfigContext configContext) {
        super(configContext);
    }

    @Override
    public final void scan() {
        // All the per-entity work runs inside a single outer Action, so the executor runs the
        // whole scan as one unit. Nested checks submit their own Actions from within it.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The map is keyed by entity name, and each persister gets its own context, so the
                // association counters never carry over from one entity to the next.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    scanEntityIdentifier(scannerContext);
                    // The attributes come back in the metamodel's index order, and that index is
                    // the same one the persister uses to identify the version attribute.
                    StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    int i = 0;
                    for(StandardProperty entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                        // getVersionProperty returns an attribute index, so the running counter
                        // picks out that one attribute. For example, if it returns 2, only the
                        // third attribute also gets the version checks, after its normal attribute
                        // checks.
                        if(scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }
                        i++;
                    }
                    // Must come after the attribute loop, because it reads the many-to-one and
                    // one-to-one counters that the association checks increment.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Reads the session factory's private entityPersisters field by name, because no public
     * accessor is used for it here. The unchecked cast assumes entity-name keys and persister
     * values.
     */
    private Map<String, EntityPersister> getEntityPersisters() {
        return (Map<String, EntityPersister>) ReflectionUtils.getFieldValue(
            getSessionFactory(), "entityPersisters"
        );
    }

    /**
     * Reports table-per-class inheritance and string discriminators. Persisters of any other kind
     * send nothing.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if(entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    // A union-subclass persister is reported only when it spans more than one
                    // table.
                    if(unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(
                            new TablePerClassInheritanceEvent(
                                scannerContext.entityClass
                            )
                        );
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Only the root of a single-table hierarchy passes this test, because only
                    // there do the entity name and the root name match. For example, a hierarchy
                    // with a root and three subclasses shares one discriminator and yields at most
                    // one event, not four.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
                        // Sent only when the discriminator column is mapped with Hibernate's
                        // StringType.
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
     * Sends composite identifiers, whose generator is a CompositeNestedGeneratedValueGenerator, to
     * the composite check. Every other generator goes to the basic check together with the
     * identifier property name.
     */
    private void scanEntityIdentifier(
        final ScannerContext scannerContext
    ) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();
        // Casting through Object lets the instanceof compile whatever the declared generator type
        // is. The same pattern appears in the other type checks below.
        if((Object) identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator(
                (CompositeNestedGeneratedValueGenerator) (Object) identifierGenerator,
                scannerContext
            );
        } else {
            scanBasicIdentifierGenerator(
                identifierGenerator, identifierPropertyName,
                scannerContext
            );
        }
    }

    /**
     * Classifies one identifier generator into identity, post-insert, sequence, table or hi/lo
     * findings, then checks whether the entity's identifier getter returns a primitive. The
     * composite check reuses this method for each nested generator, passing that generator's
     * property name instead of the entity's identifier name.
     */
    private void scanBasicIdentifierGenerator(
        final IdentifierGenerator identifierGenerator,
        final String identifierPropertyName,
        final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators get their value from the database after the INSERT.
                // IdentityGenerator is told apart from the other post-insert generators so that
                // its event can also say whether the dialect supports sequences.
                if(identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if((Object) identifierGenerator instanceof IdentityGenerator) {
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
                } else if(identifierGenerator instanceof SequenceStyleGenerator) {
                    // A SequenceStyleGenerator on a dialect without sequences is reported as a
                    // table generator, with false for sequence support. On a dialect with
                    // sequences, only its optimizer is checked.
                    if(!dialect.supportsSequences()) {
                        sender.send(
                            new TableGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                false
                            )
                        );
                    }
                    // Both enhanced generators expose an Optimizer, and the optimizer check looks
                    // for a hi/lo algorithm.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }
                else if(identifierGenerator instanceof TableGenerator) {
                    // The enhanced TableGenerator is always reported, along with the dialect's
                    // sequence support, and then its optimizer is checked like a sequence
                    // generator's.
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
                else if(identifierGenerator instanceof MultipleHiLoPerTableGenerator ||
                    identifierGenerator instanceof TableHiLoGenerator) {
                    // These two generators use a table and a hi/lo algorithm at the same time, so
                    // both a table event and a hi/lo event are sent.
                    sender.send(
                        new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                        )
                    );
                    // Uses the entity's identifier property name rather than the parameter, so for
                    // a nested generator of a composite identifier this event names the entity
                    // identifier.
                    sender.send(
                        new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                        )
                    );
                } else if(identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    // The older org.hibernate.id.TableGenerator, which is named in full to avoid a
                    // clash with the enhanced TableGenerator imported above, only gets the table
                    // event.
                    sender.send(
                        new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                        )
                    );
                }
                // The primitive check runs for every generator type, including ones none of the
                // branches above matched.
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                // Without a getter there is no return type to inspect, so the check is skipped.
                if(identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();
                    // A primitive type such as long is reported with the identifier name and its
                    // class.
                    if(identifierClass.isPrimitive()) {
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
     * Handles a composite identifier in two passes. First it checks each generated sub-property's
     * generator. Then it checks each property of the identifier component, or of the identifier
     * mapper when there is one, for a primitive type.
     */
    private void scanCompositeIdentifierGenerator(
        final CompositeNestedGeneratedValueGenerator identifierGenerator,
        final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
                // The generation plans are read from a private field, and getFieldValueOrNull
                // yields null when they can't be read, in which case the generator pass is
                // skipped.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
                    identifierGenerator, "generationPlans"
                );
                if(generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
                            generationPlan, "subGenerator"
                        );
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
                            generationPlan, "injector"
                        );
                        // A plan is only checked when both its sub-generator and its injector
                        // could be read. The injector's method name serves as the property name in
                        // the resulting events.
                        if(subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(
                                subGenerator, injector.getMethodName(), scannerContext
                            );
                        }
                    }
                }
                // Starts from the identifier property's own component type and may replace it with
                // the identifier mapper type below. That way, when both exist, the mapper's
                // properties are the ones checked.
                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }
                // getIdentifierMapperType is only available on AbstractEntityTuplizer, so other
                // tuplizers keep the component type from the identifier property.
                if (entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if (identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }
                // If neither source yielded a component type, no primitive check runs for the
                // composite identifier.
                if(componentType != null) {
                    ComponentTuplizer componentTuplizer = (ComponentTuplizer) componentType.getTuplizerMapping().getTuplizer(EntityMode.POJO);
                    String[] componentProperties = componentType.getPropertyNames();
                    for (String componentProperty : componentProperties) {
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        // The property index comes from the component type and is passed to the
                        // component tuplizer, so the getter matches the named property.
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
     * Reports a hi/lo optimizer on a sequence-style or enhanced table generator.
     */
    private void scanEntitySequenceBasedIdentifier(
        final Optimizer identifierOptimizer,
        final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The legacy optimizer class is looked up by its binary name, so the check does
                // not depend on it at compile time. If the lookup yields null, only the
                // HiLoOptimizer test below applies.
                Class<? extends OptimizerFactory.OptimizerSupport> legacyHiLoOptimizerClass = ReflectionUtils.getClassOrNull(
                    "org.hibernate.id.enhanced.OptimizerFactory$LegacyHiLoAlgorithmOptimizer"
                );
                // Uses isAssignableFrom so that subclasses of the legacy optimizer are reported as
                // well. Either condition sends the same HiLoOptimizerEvent.
                if ((identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer) ||
                    (legacyHiLoOptimizerClass != null && legacyHiLoOptimizerClass.isAssignableFrom(identifierOptimizer.getClass()))) {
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
     * Sends every attribute whose type is an AssociationType (to-one or collection) to the
     * association checks, and every other attribute to the basic checks.
     */
    private void scanEntityAttribute(
        final StandardProperty entityAttribute,
        final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                if (attributeType instanceof AssociationType) {
                    scanEntityBasedAssociationAttribute(entityAttribute, scannerContext);
                } else {
                    scanEntityBasedBasicAttribute(entityAttribute, scannerContext);
                }
            }
        });
    }

    /**
     * Covers two cases: enums stored as strings, and large-object columns that are loaded eagerly.
     */
    private void scanEntityBasedBasicAttribute(
        final StandardProperty entityAttribute,
        final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                if (attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();
                    // Only enums mapped through Hibernate's EnumType reach this check. Other
                    // custom user types send nothing.
                    if ((Object) userType instanceof EnumType) {
                        EnumType enumType = (EnumType) (Object) userType;
                        int[] sqlTypes = enumType.sqlTypes();
                        // The first SQL type is the enum's single column. VARCHAR means the enum
                        // is stored by name rather than by ordinal.
                        if (Types.VARCHAR == sqlTypes[0]) {
                            sender.send(
                                new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }
                    }
                } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // The event records whether the column can be updated and whether the entity
                    // uses dynamic updates, since both affect whether the large column appears in
                    // UPDATE statements.
                    boolean updatable = entityAttribute.isUpdateable();
                    boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                    sender.send(
                        new LargeColumnEvent(
                            scannerContext.entityClass, entityAttribute.getName(), updatable, dynamicUpdate
                        )
                    );
                }
            }
        });
    }

    /**
     * Runs once per entity after all attributes are scanned. It fires only on a SQL Server
     * dialect, when the counters show at least one to-one reference, and when dynamic update is
     * off. For example, an entity with two many-to-one attributes and no one-to-one attributes
     * yields an event carrying 2 and 0.
     */
    private void postScanEntity(final ScannerContext scannerContext) {
        // isAssignableFrom also matches subclasses of SQLServerDialect, so dialects that extend it
        // count as well.
        if(SQLServerDialect.class.isAssignableFrom(dialect.getClass()) &&
            scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
            !scannerContext.entityMetamodel.isDynamicUpdate()) {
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
     * Returns true for a single-column type whose SQL type is one of the listed binary or long
     * character codes. Types that span several columns always return false.
     */
    private boolean isLobType(Type attributeType) {
        if(attributeType.getColumnSpan(getSessionFactory()) == 1) {
            int sqlType = attributeType.sqlTypes(getSessionFactory())[0];
            // VARBINARY is counted alongside the LOB and LONG types. A String mapped to
            // LONGVARCHAR, for instance, returns true.
            if (sqlType == Types.BLOB || sqlType == Types.LONGNVARCHAR ||
                sqlType == Types.LONGVARBINARY || sqlType == Types.LONGVARCHAR ||
                sqlType == Types.CLOB || sqlType == Types.NCLOB || sqlType == Types.VARBINARY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks one association attribute for fetching strategy, to-one kind, collection shape,
     * missing sync methods and null defaults. As a side effect it increments the context's to-one
     * counters, which postScanEntity reads later.
     */
    private void scanEntityBasedAssociationAttribute(
        final StandardProperty entityAttribute,
        final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode means eager fetching. For to-one types, two further sources
                // below can also make it eager.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                Type associationType = entityAttribute.getType();
                if(!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // The private eager field replaces the false value. Then a target entity that
                    // is not lazy forces eager, because such a target can't be proxied.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if(joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }
                // Batch and subselect fetching below apply only to collections, since both helpers
                // return false for to-one types.
                if(eagerFetching) {
                    sender.send(
                        new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                }
                if(usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(
                        new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                }
                if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(
                        new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                }
                // Classifies to-one attributes. For collections the result is NOT_AVAILABLE, so
                // they fall through to the collection branch further down.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute, scannerContext.entityPersister);
                if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(
                        new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                    // This counter and manyToOneCount feed the SQL Server check in postScanEntity.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // A parent-side one-to-one stays quiet only when the entity class is
                    // bytecode-instrumented and the association's unwrapProxy flag is set. For
                    // example, instrumented but with unwrapProxy false still sends the event, with
                    // true and false as its flags.
                    boolean enhancedForLazyLoading = FieldInterceptionHelper.isInstrumented(scannerContext.entityClass);
                    // unwrapProxy is a private field of the association type, so it is read
                    // reflectively and unboxed.
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");
                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sender.send(
                            new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy)
                        );
                    }
                } else if (entityAttribute.getType().isCollectionType()) {
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    // The collection persister is looked up by the collection's role. The
                    // extra-lazy, element and many-to-many checks below all use it.
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(collectionType.getRole());
                    if (collectionPersister.isExtraLazy()) {
                        sender.send(
                            new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }
                    // Element collections report a list-like or array shape first, and then always
                    // send the general element collection event as well.
                    if(isElementCollection(collectionPersister)) {
                        // Bags, lists and identifier bags all count as list-like. Arrays are
                        // checked separately.
                        if(isList(collectionPersister)) {
                            sender.send(
                                new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        } else if (isArray(collectionPersister)) {
                            sender.send(
                                new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }
                        sender.send(
                            new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        // The entity-element branch splits into three cases: a non-inverse
                        // one-to-many, a persister that is many-to-many, and any other mutable
                        // collection.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(
                                new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        } else if(collectionPersister.isManyToMany()) {
                            // Reached by many-to-many persisters, and also by a non-inverse
                            // one-to-many that maps to one. The annotation check decides which of
                            // the two the attribute is.
                            ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister);
                            if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A bag (an unordered collection that allows duplicates) is the
                                // collection type reported for a many-to-many list.
                                if(entityAttribute.getType() instanceof BagType) {
                                    sender.send(
                                        new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName())
                                    );
                                }
                                // The event is sent when the attribute's cascade style includes
                                // delete.
                                if(entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sender.send(
                                        new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName())
                                    );
                                }
                                // Only the inverse side of a mutable many-to-many is checked for
                                // sync methods.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                    // The sync methods are looked for on the child class first.
                                    // The parent is checked only when the child lacks an add or a
                                    // remove method, and the event reports the missing flags from
                                    // that parent check.
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                    if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                        if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            sender.send(
                                                new BidirectionalSynchronizationEvent(
                                                    scannerContext.entityClass, entityAttribute.getName(), childEntityClass,
                                                    bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                                    bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
                                                )
                                            );
                                        }
                                    }
                                }
                            } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                // A one-to-many that is mapped with a join table, as the
                                // annotation check found.
                                sender.send(
                                    new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName())
                                );
                            }
                        } else if(collectionPersister.isMutable()) {
                            // This branch covers the remaining mutable entity collections, which
                            // are inverse one-to-many associations here. Unlike the many-to-many
                            // case, only the parent class is checked for add and remove methods
                            // taking the child type.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                            if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                sender.send(
                                    new BidirectionalSynchronizationEvent(
                                        scannerContext.entityClass, entityAttribute.getName(), childEntityClass,
                                        bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                        bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
                                    )
                                );
                            }
                        }
                    }
                    // Runs for every collection attribute, whatever its element kind, using the
                    // sample instance held in the context.
                    if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sender.send(
                            new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Reports the version column type. A TIMESTAMP, INTEGER or BIGINT column each sends its own
     * event, and any other SQL type or a multi-column version sends nothing.
     */
    private void scanVersionProperty(
        final StandardProperty versionProperty,
        final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                // Only a single-column version has one SQL type to compare.
                if (versionType.getColumnSpan(getSessionFactory()) == 1) {
                    int sqlType = versionType.sqlTypes(getSessionFactory())[0];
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
     * Any element type that is not an entity, such as a basic value or an embeddable, counts as an
     * element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Treats bag, list and identifier bag mappings as list-like. Sets and maps return false.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return (Object) collectionType instanceof BagType ||
            (Object) collectionType instanceof ListType ||
            (Object) collectionType instanceof IdentifierBagType;
    }

    /**
     * True only for array mappings, which use ArrayType.
     */
    private boolean isArray(CollectionPersister collectionPersister) {
        return (Object) collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Sorts a to-one attribute into one of the enum's kinds. A logical one-to-one mapped as a
     * many-to-one counts as ONE_TO_ONE_WITH_MAPS_ID only when the entity's identifier comes from a
     * ForeignGenerator that names this attribute, or when the association references the primary
     * key. Otherwise it counts as ONE_TO_ONE_WITHOUT_MAPS_ID.
     */
    private ToOneAssociationType getToOneAssociationType(
        StandardProperty entityAttribute, EntityPersister entityPersister
    ) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if(manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
                // Without a ForeignGenerator the identifier is not taken from the association, so
                // the one-to-one is classified as ONE_TO_ONE_WITHOUT_MAPS_ID.
                if (!((Object) identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    ForeignGenerator foreignGenerator = (ForeignGenerator) (Object) identifierGenerator;
                    // Example: if the generator's property is "post" and this attribute is "post",
                    // the result is ONE_TO_ONE_WITH_MAPS_ID. If the names differ and no primary
                    // key is referenced, the code falls through to MANY_TO_ONE.
                    if(foreignGenerator.getPropertyName().equals(entityAttribute.getName()) ||
                        manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }
            // Plain many-to-one associations, and logical one-to-ones that failed the
            // ForeignGenerator test, end up here and are counted as many-to-one.
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            // For a OneToOneType, the kind is read from the JPA annotation on the mapped field or
            // getter.
            if(oneToOneType.isOneToOne()) {
                OneToOne oneToOneAnnotation = null;
                // The member may be a Field or a Method depending on the access type. Both are
                // checked, so the annotation is found under either field or property access.
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);
                if (entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if (entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }
                if (oneToOneAnnotation != null) {
                    // A non-empty mappedBy marks the non-owning side (PARENT_SIDE_ONE_TO_ONE). An
                    // empty mappedBy is classified as ONE_TO_ONE_WITH_MAPS_ID.
                    return !oneToOneAnnotation.mappedBy().isEmpty() ? ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE : ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
        }

        // Collections, one-to-ones without a readable annotation and any other association types
        // all end here.
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * Check an unidirectional one-to-many association with join column.
     *
     * @param collectionPersister The collection persister.
     * @return returns <code>true</code> when the <code>collectionPersister</code> contains unidirectional one-to-many association.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        // An inverse one-to-many is mapped by the other side, so only the non-inverse case passes
        // as unidirectional.
        return  collectionPersister.isOneToMany() && !collectionPersister.isInverse();
    }

    /**
     * A collection batch size greater than 1 counts as batch fetching. For example, 1 returns
     * false and 10 returns true. To-one attributes always return false.
     */
    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // batchSize is private to the persister, so it is read reflectively and unboxed
                // from an Integer.
                int batchSize = (Integer) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
                if(batchSize > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the collection persister reports that it can be loaded by subselect. To-one
     * attributes and persisters that are not AbstractCollectionPersisters return false.
     */
    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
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
     * Check the type of an association between two entities.
     *
     * @param entityAttribute The entity attribute of an association between two entities.
     * @param collectionPersister The collection persister.
     * @return The association representation between two entities.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(StandardProperty entityAttribute, CollectionPersister collectionPersister) {
        // An inverse collection is always treated as many-to-many, without looking at annotations.
        if(collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The owning entity's persister supplies the getter member for this attribute, and its
        // annotation decides the result.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute, collectionPersister.getOwnerEntityPersister());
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

        // With no OneToMany or ManyToMany annotation on the member, the result defaults to
        // MANY_TO_MANY.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Finds the attribute's index in the metamodel by name and returns the Field or Method behind
     * the POJO getter at that index. Annotations are read from this member.
     */
    private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
        EntityTuplizer entityTuplizer = entityPersister.getEntityMetamodel().getTuplizer(EntityMode.POJO);
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Check that the add and remove methods for synchronizing both sides of a bidirectional association are available.
     *
     * @param thisEntityClass The entity class declaring the synchronization methods.
     * @param thatEntityClass The associated entity class.
     * @return The {@link io.hypersistence.optimizer.hibernate.scanner.Hibernate35MappingScanner.BidirectionalSynchronizationMethodStatus}.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
        Class thisEntityClass, Class thatEntityClass
    ) {
        // Each flag is true when no method with that prefix taking the other class was found. For
        // example, a class with addComment but no removeComment yields add missing false and
        // remove missing true, so isValid is false.
        return new BidirectionalSynchronizationMethodStatus(
            ReflectionUtils.getMethodsStartingWithPrefix(
                thisEntityClass, "add", thatEntityClass
            ).isEmpty(),
            ReflectionUtils.getMethodsStartingWithPrefix(
                thisEntityClass, "remove", thatEntityClass
            ).isEmpty()
        );
    }

    /**
     * True only when the sample entity could be created, a field with the attribute's exact name
     * exists on the entity class, and that field is null on the new instance. In every other case
     * it returns false.
     */
    private boolean isCollectionNullByDefault(
        final StandardProperty entityAttribute,
        final ScannerContext scannerContext
    ) {
        // The entity is null when the class could not be instantiated, and then the check is
        // skipped.
        Object entity = scannerContext.entity;
        if(entity != null) {
            // The field is looked up by the attribute name, so an attribute whose field has a
            // different name is not checked.
            Field attributeField = ReflectionUtils.getFieldOrNull(
                scannerContext.entityClass, entityAttribute.getName()
            );
            if(attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                // A collection field that the constructor or an initializer leaves unset reads as
                // null here.
                if(attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bidirectional methods status wrapper
     */
    private static final class BidirectionalSynchronizationMethodStatus {

        /**
         * True when the class has no add method taking the associated class.
         */
        private final boolean addMethodMissing;

        /**
         * True when the class has no remove method taking the associated class.
         */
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
         * Valid only when neither method is missing.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * MANY_TO_MANY is also the default for inverse collections and for members without a
     * recognized annotation.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * NOT_AVAILABLE covers collections and any attribute the classifier can't place.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Holds the per-entity state that all checks for one entity share. The fixed values are set
     * once in the constructor, and only the association counters change during the scan.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * A sample instance of the entity, used to read default field values. It is null when the
         * class can't be instantiated.
         */
        private final Object entity;
        /**
         * Created anew for each context, so the counts start at zero for each entity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass(EntityMode.POJO);
            // newInstanceOrNull yields null instead of failing when the class can't be
            // instantiated, so later checks test for null.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counts the to-one associations found while the attributes are scanned. postScanEntity
         * reads the counts afterwards.
         */
        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either counter is at least one.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }

    }

    /**
     * Returns the same fixed constant on every call.
     */
    @Override
    public final int getSignature() {
        return 2137312637;
    }

}
