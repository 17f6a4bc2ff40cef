/*
 * Walks every entity persister of a Hibernate 4.2 session factory and reports the mapping choices
 * it finds as events passed to sender. For each entity a ScannerContext is built that holds the
 * persister, its metamodel, the mapped class, a sample instance created by reflection and
 * per-entity association counters. The inheritance, second-level cache and identifier checks run
 * first. Then each property is checked in declaration order, and the version property also gets
 * the version checks. Association checks increment the counters in AssociationInfo, which
 * postScanEntity reads once the attribute loop has finished. Most check bodies are wrapped in an
 * Action handed to executor, and several read Hibernate internals by field name through
 * ReflectionUtils.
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
import org.hibernate.engine.spi.CascadingAction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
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
 * Hibernate42MappingScanner - <code>Mapping</code> scanner for Hibernate 4.2
 *
 */
public final class Hibernate42MappingScanner extends AbstractHibernate42Scanner {

    /**
     * Only forwards the context to the superclass; executor, sender, dialect and getSessionFactory
     * used throughout this class are not declared here and so come from that superclass.
     */
    public Hibernate42MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * The whole scan is one Action; inside it each entity is handled start to finish (inheritance,
     * cache, identifier, attributes, post-scan) before the next entity begins.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {

            @Override
            public void execute() {

                // Only the persister value of each map entry is used; the entity name key is
                // ignored because the persister already carries the mapped class and metamodel.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry :
                        getSessionFactory().getEntityPersisters().entrySet()) {
                    // A fresh context per entity keeps the association counters and the sample
                    // instance from leaking between entities; reusing one context would add one
                    // entity's many-to-one count to the next.
                    ScannerContext scannerContext = new ScannerContext(
                            entityPersisterMapEntry.getValue()
                    );

                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // getVersionProperty returns an index into the same properties array iterated
                    // below, so a counter kept alongside the loop is how the version attribute is
                    // recognised. Example: properties [title, version, author] with version index
                    // 1 means scanVersionProperty runs only for the second element, after its
                    // normal attribute checks.
                    int i = 0;

                    StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();

                    for (StandardProperty entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);

                        if(scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }

                        i++;
                    }

                    // Called only after every attribute has been scanned, because it decides on
                    // the counters that the association checks fill in.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Reports two inheritance layouts: a union-subclass persister that spans several tables, and a
     * single-table hierarchy whose discriminator is string typed.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                // Union-subclass persisters back table-per-class inheritance; isMultiTable
                // separates a real hierarchy from a standalone entity mapped by the same persister
                // class.
                if(entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    if(unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(
                            new TablePerClassInheritanceEvent(
                                scannerContext.entityClass
                            )
                        );
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Every subclass in a single-table hierarchy shares the root's discriminator,
                    // so the event is raised only for the root (entity name equal to root name) to
                    // report each hierarchy once rather than once per subclass.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
                        // Only a StringType discriminator triggers the event; integer or char
                        // discriminators pass silently.
                        if(singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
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
     * Flags entities that declare a natural identifier but have no natural-id cache region;
     * entities without a natural id never produce this event.
     */
    private void scanEntityCache(final ScannerContext scannerContext) {
        executor.execute(new Action() {

            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if(entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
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
     * Runs directly, not inside an Action, because it only picks a path; the chosen scanner wraps
     * its own work in an Action.
     */
    private void scanEntityIdentifier(final ScannerContext scannerContext) {
        final EntityPersister entityPersister = scannerContext.entityPersister;
        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A CompositeNestedGeneratedValueGenerator means the identifier is a composite whose parts
        // may each have their own generator, so each part is scanned separately.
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
     * Turns the generator class into events and then checks whether the identifier getter returns
     * a primitive. identifierPropertyName is the label used in the events; for composite
     * identifiers the caller passes the injector's method name instead of a property name. The
     * instanceof chain is ordered, so a generator matching several branches reports only the first
     * one that matches.
     */
    private void scanBasicIdentifierGenerator(
            final IdentifierGenerator identifierGenerator,
            final String identifierPropertyName,
            final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {

            @Override
            public void execute() {
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                     // IdentityGenerator is tested inside the post-insert branch, so identity
                     // columns get their own event carrying whether the dialect could use
                     // sequences instead, while any other post-insert generator gets the generic
                     // event.
                     if(identifierGenerator instanceof IdentityGenerator) {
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
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // This branch only runs when sequences are unsupported, so the false passed as
                    // the sequence-support flag matches the condition that led here.
                    if (!dialect.supportsSequences()) {
                        sender.send(
                                new TableGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        false
                                )
                        );
                    }

                    // The optimizer is scanned whether or not the table event was sent, so a hi/lo
                    // optimizer is reported in both cases.
                    Optimizer identifierOptimizer = (
                            (SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(
                        identifierOptimizer,
                        scannerContext
                    );
                } else if (identifierGenerator instanceof TableGenerator)  {
                    // The enhanced TableGenerator is always reported, together with whether the
                    // dialect offers sequences as an alternative.
                    sender.send(
                        new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                        )
                    );

                    Optimizer identifierOptimizer = (
                        (TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(
                        identifierOptimizer,
                        scannerContext
                    );
                } else if(identifierGenerator instanceof MultipleHiLoPerTableGenerator || identifierGenerator instanceof TableHiLoGenerator) {
                    sender.send(
                        new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                        )
                    );

                    // Sent directly rather than through scanEntitySequenceBasedIdentifier, since
                    // these legacy generators expose no Optimizer to inspect.
                    sender.send(
                        new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                        )
                    );
                } else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    sender.send(
                        new TableGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                dialect.supportsSequences()
                        )
                    );
                }

                // The primitive check runs after the generator checks and for every generator
                // type, including assigned identifiers that produced no generator event.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();

                // A null getter skips the check entirely, so an entity without an identifier
                // getter produces no primitive-identifier event.
                if(identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();

                    // Primitive return types such as long or int trigger the event, with the
                    // primitive class passed along; wrapper types such as Long pass silently.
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
     * Handles composite identifiers in two passes. The first reads the nested generation plans by
     * reflection and scans each generated part like a simple identifier. The second walks the
     * component type's properties and reports any part whose getter returns a primitive.
     */
    private void scanCompositeIdentifierGenerator(
            final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                // The plan list is read from a private field by name; a null result, for example
                // when the field is absent, skips the generator pass but still leaves the
                // primitive pass to run.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                    (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
                        identifierGenerator,
                        "generationPlans"
                    );

                if (generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Both the sub-generator and its injector come from private fields of each
                        // plan, read by name.
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
                            generationPlan,
                            "subGenerator"
                        );
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,
                                "injector"
                        );

                        // A plan missing either value is skipped; the injector's method name
                        // serves as the label for the generated part.
                        if(subGenerator != null && injector != null) {
                            // This submits a further Action from within the current one, one per
                            // generated part.
                            scanBasicIdentifierGenerator(
                                subGenerator,
                                injector.getMethodName(),
                                scannerContext
                            );
                        }
                    }
                }

                // The component type may come from two sources; it stays null when neither source
                // yields a ComponentType, and then the primitive pass is skipped.
                ComponentType componentType = null;

                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

                // Covers an embedded identifier, where the identifier property's own type is the
                // component.
                if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                // The identifier mapper type, when present, overrides the value taken above,
                // because it is assigned second; this covers identifiers mapped through a separate
                // mapper component.
                if(entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

                    if(identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                if(componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();

                    String[] componentProperties = componentType.getPropertyNames();

                    for (String componentProperty : componentProperties) {
                        // The getter is looked up by index, so the name is first turned into its
                        // position in the component; for properties [postId, userId], userId maps
                        // to index 1.
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

                        // Parts without a getter are skipped rather than failing the scan.
                        if(compositeIdentifierGetter != null) {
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
     * Only hi/lo style optimizers trigger the event; other optimizers, or a null optimizer, fail
     * both instanceof tests and produce nothing.
     */
    private void scanEntitySequenceBasedIdentifier(
        final Optimizer identifierOptimizer,
        final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer ||
                        identifierOptimizer instanceof OptimizerFactory.LegacyHiLoAlgorithmOptimizer) {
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
     * Every property is routed to exactly one of two paths: association types go to the
     * association scanner, and all other types go to the basic scanner.
     */
    private void scanEntityAttribute(
            final StandardProperty entityAttribute, final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();

                if(attributeType instanceof AssociationType) {
                    scanEntityBasedAssociationAttribute(
                        entityAttribute,
                        scannerContext
                    );
                } else {
                    scanEntityBasedBasicAttribute(
                        entityAttribute,
                        scannerContext
                    );
                }
            }
        });
    }

    /**
     * Checks two cases: enums mapped through Hibernate's EnumType, and large-object columns that
     * are loaded eagerly. Any other basic type produces no event.
     */
    private void scanEntityBasedBasicAttribute(
            final StandardProperty entityAttribute, final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();

                if(attributeType instanceof CustomType) {
                    CustomType customType = (CustomType) attributeType;

                    UserType userType = customType.getUserType();

                    // An enum arrives wrapped as a CustomType whose UserType is Hibernate's
                    // EnumType, so both layers are unwrapped before the SQL type is read.
                    if(userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        int[] sqlTypes = enumType.sqlTypes();

                        // Only the first reported SQL type is compared; VARCHAR means the enum is
                        // stored as text and triggers the event, while any other first SQL type is
                        // ignored.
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
                    // Lazy large-object attributes are skipped; only eagerly loaded ones are
                    // reported.
                    if (!entityAttribute.isLazy()) {
                        // Whether the column can be updated and whether the entity uses dynamic
                        // update are passed on with the event, because together they decide
                        // whether the large column appears in update statements.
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
     * Runs directly, not as an Action, and relies on the attribute pass having already filled the
     * association counters for this entity.
     */
    private void postScanEntity(
        final ScannerContext scannerContext) {

        // isAssignableFrom also matches dialects that extend the SQL Server 2005 dialect, not only
        // that exact class.
        if(SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
            // Needs at least one counted association and no dynamic update. Example: an entity
            // with two many-to-one attributes and no dynamic update on a SQL Server dialect sends
            // the event with counts 2 and 0; with dynamic update enabled nothing is sent.
            if (scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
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
    }

    /**
     * Treats a type as a large object when it is a standard basic type whose SQL descriptor is one
     * of the listed blob, clob, nclob, varbinary or long nvarchar descriptors; any other type
     * returns false.
     */
    private boolean isLobType(Type attributeType) {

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

    /**
     * Runs every association-level check for one attribute: eager fetching, batch and subselect
     * fetching, the to-one classification with its counters, and the collection checks. The to-one
     * and collection checks form one else-if chain. A collection attribute is classified
     * NOT_AVAILABLE and so falls through to the collection branch.
     */
    private void scanEntityBasedAssociationAttribute(
            final StandardProperty entityAttribute, final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode already counts as eager; the entity-type refinements below run
                // only when it does not.
                boolean eagerFetching = (entityAttribute.getFetchMode() == FetchMode.JOIN);

                Type associationType = entityAttribute.getType();

                if (!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;

                    // The private eager field of the entity type is read by name and cast to
                    // Boolean, and it replaces the false computed from the fetch mode.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(
                        entityType,
                        "eager"
                    );

                    Joinable joinable = entityType.getAssociatedJoinable(
                        scannerContext.entityPersister.getFactory()
                    );

                    if (joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;

                        // A target entity that is not lazy cannot be proxied, so the association
                        // is treated as eager even when its mapping says lazy.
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

                // The batch and subselect checks are independent, so one collection can produce
                // both events.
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

                // The classification drives the counters that postScanEntity later reads, so
                // changing which case a mapping falls into changes the SQL Server locking decision
                // as well.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(
                    entityAttribute,
                    scannerContext.entityPersister
                );

                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(
                        new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                        )
                    );

                    // Counted alongside the many-to-one count; either counter above zero makes
                    // postScanEntity consider the locking event.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    // Plain many-to-one attributes raise no event here; they only increase the
                    // counter.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    boolean enhancedForLazyLoading =  scannerContext.entityPersister.isInstrumented();

                    // The association type's private unwrapProxy field is read by name; it is the
                    // no-proxy setting of the to-one.
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(
                        associationType,
                        "unwrapProxy"
                    );

                    // The event is skipped only when the entity is instrumented and the
                    // association is no-proxy. Example: instrumented true and unwrapProxy false
                    // still sends the event, carrying both flags.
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
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();

                    // The collection persister is looked up by the collection's role, which
                    // identifies this attribute's collection in the session factory.
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.
                        getCollectionPersister(collectionType.getRole());

                    if(collectionPersister.isExtraLazy()) {
                        sender.send(
                            new ExtraLazyCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                            )
                        );
                    }

                    // Collections of basic values or embeddables count as element collections. A
                    // list-like or array layout raises its own event, and the general element
                    // collection event is sent in every case.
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
                        // Tested before isManyToMany, so a non-inverse one-to-many is reported
                        // here and never reaches the join-table classification.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(
                                new UnidirectionalOneToManyEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                                )
                            );
                        } else if(collectionPersister.isManyToMany()) {
                            // A many-to-many persister can also back a one-to-many with a join
                            // table, so the annotation on the attribute decides which one it is.
                            ManyToManyAssociationType manyToManyAssociationType =
                                getManyToManyAssociationType(
                                    entityAttribute,
                                    collectionPersister
                                );
                            if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A BagType collection, such as an unordered List, triggers the
                                // list event; a Set mapping does not.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sender.send(
                                        new ManyToManyListEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                        )
                                    );
                                }

                                // Checks whether the cascade style propagates delete to the
                                // associated entities.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sender.send(
                                        new ManyToManyCascadeRemoveEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                        )
                                    );
                                }

                                // Only the inverse, mutable side of a many-to-many is checked for
                                // synchronization helpers.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.
                                            getElementType().
                                            getReturnedClass();

                                    // Add/remove methods are first looked for on the child, taking
                                    // the parent; only if those are incomplete is the parent
                                    // checked, taking the child. The missing flags in the event
                                    // come from the second lookup.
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
                            } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                // A one-to-many mapped through a join table gets its own event
                                // instead of the many-to-many checks.
                                sender.send(
                                    new UnidirectionalOneToManyJoinTableEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                    )
                                );
                            }
                        } else if(collectionPersister.isMutable()) {
                            // Reached by an inverse one-to-many, the side declared with mappedBy,
                            // when the collection is mutable. The parent class must have both add
                            // and remove methods for the child class, or the event reports which
                            // one is missing.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.
                                getElementType().
                                getReturnedClass();

                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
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

                    // Runs for every collection attribute, whatever its kind, after the
                    // kind-specific checks.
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
     * Reports the version column's SQL type. TIMESTAMP, INTEGER and BIGINT each have their own
     * event; other SQL types and non-basic version types produce none.
     */
    private void scanVersionProperty(
            final StandardProperty versionProperty, final ScannerContext scannerContext
    ) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();

                if(versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;

                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

                    // The SQL type code comes from the type's SQL descriptor, so the choice
                    // follows the column type rather than the Java field type.
                    int sqlType = sqlTypeDescriptor.getSqlType();

                    if(Types.TIMESTAMP == sqlType) {
                        sender.send(
                            new TimestampVersionEvent(
                                scannerContext.entityClass,
                                versionProperty.getName()
                            )
                        );
                    } else if(Types.INTEGER == sqlType) {
                        sender.send(
                            new IntegerVersionColumnSizeEvent(
                                scannerContext.entityClass,
                                versionProperty.getName()
                            )
                        );
                    } else if(Types.BIGINT == sqlType) {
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
     * Any element type that is not an entity type, such as a basic value or an embeddable, counts
     * as an element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    private boolean isList(CollectionPersister collectionPersister) {
        // Bags, lists and identifier bags are grouped as list-like; sets, maps and arrays are not.
        CollectionType collectionType = collectionPersister.getCollectionType();

        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     *
     * The OneToOne association mapping is not trivial to identify because the @OneToOne
     * annotation maps to different structural elements described below:
     *
     *  {@link ToOneAssociationType#PARENT_SIDE_ONE_TO_ONE}
     *
     *  The @OneToOne association is mapped on the parent side as in the example below:
     *
     * @Entity(name = "Passport")
     * public class Passport {
     *
     *     @OneToOne(mappedBy = "passport")
     *     private Person person;
     * }
     *
     *  {@link ToOneAssociationType#MANY_TO_ONE} AND {@link ToOneAssociationType#ONE_TO_ONE_WITHOUT_MAPS_ID}
     *
     *  The @OneToOne is mapped on the child side as in the example below:
     *
     * @Entity(name = "Person")
     * public class Person {

     *     @OneToOne
     *     @JoinColumn(name = "passport_id")
     *     private Passport passport;
     * }
     *
     *
     *  {@link ToOneAssociationType#MANY_TO_ONE} AND {@link ToOneAssociationType#ONE_TO_ONE_WITH_MAPS_ID}
     *
     *  The @OneToOne is mapped on the child side with @MapsId as in the example below:
     *
     * @Entity(name = "PostDetails")
     * private static class PostDetails {

     *     @Id
     *     private Long id;

     *     @OneToOne
     *     @MapsId
     *     private Post post;
     * }
     *
     */
    private ToOneAssociationType getToOneAssociationType(
        StandardProperty entityAttribute, EntityPersister entityPersister
    ) {
        // The only caller is the association scanner, which passes attributes whose type is an
        // AssociationType.
        AssociationType associationType = (AssociationType) entityAttribute.getType();

        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            // An owning-side one-to-one uses a ManyToOneType flagged as a logical one-to-one.
            // Without a foreign identifier generator it is classified as a one-to-one without
            // MapsId.
            if(manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();

                if(!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                }

                ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

                // Classified as MapsId when the foreign generator names this attribute or the
                // reference targets the primary key. Example: PostDetails with @MapsId on post has
                // a foreign generator for "post", which matches the attribute name. Otherwise
                // control falls through to MANY_TO_ONE.
                if(
                    foreignGenerator.getPropertyName().equals(entityAttribute.getName()) ||
                    manyToOneType.isReferenceToPrimaryKey()
                ) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }

            // Reached by a plain many-to-one, and also by a logical one-to-one whose foreign
            // generator matched neither condition.
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;

            if(oneToOneType.isOneToOne()) {
                Member entityAttributeMember = getEntityAttributeMember(
                    entityAttribute,
                    entityPersister
                );

                OneToOne oneToOneAnnotation = null;

                // The annotation is read from whichever member backs the property, a field or a
                // getter method.
                if(entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if(entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }

                if(oneToOneAnnotation != null) {
                    // An empty mappedBy gives ONE_TO_ONE_WITH_MAPS_ID; a non-empty one marks the
                    // parent side.
                    return oneToOneAnnotation.mappedBy().isEmpty() ?
                        ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID :
                        ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                }
            }
        }

        // Returned for collection types and for one-to-one mappings with no @OneToOne annotation
        // on the member.
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        // A one-to-many that is not inverse, so it has no mappedBy side, is treated as
        // unidirectional with a join column.
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
    }

    /**
     * Only collections can match. A batch size above 1 counts as batching; for example a size of
     * 10 returns true, while 1 or less returns false.
     */
    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();

        if (associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

            if (joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

                if (collectionPersister.getBatchSize() > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only collections can match; true when the collection persister reports that it loads by
     * subselect.
     */
    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();

        if (associationType.isCollectionType()) {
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

    /**
     * Decides whether a many-to-many persister backs a real many-to-many or a one-to-many with a
     * join table.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
        StandardProperty entityAttribute, CollectionPersister collectionPersister
    ) {
        // The inverse side is always treated as a real many-to-many without inspecting
        // annotations.
        if(collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The member is resolved through the collection owner's persister, since the attribute
        // belongs to that entity.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute, collectionPersister.getOwnerEntityPersister());

        if(entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field) entityAttributeMember;

            if (entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if(entityAttributeMember instanceof Method) {
            Method entityAttributeMethod = (Method) entityAttributeMember;

            if (entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        // A member with neither annotation, for example one mapped outside annotations, defaults
        // to MANY_TO_MANY.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        // The attribute's name is turned into its index in the given persister's metamodel, so the
        // attribute must belong to that persister; the getter at that index yields the field or
        // method backing the property.
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            Class thisEntityClass,
            Class thatEntityClass
    ) {
        // Each flag is true when the lookup for that prefix on thisEntityClass, filtered by
        // thatEntityClass, comes back empty.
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
     * Reads the attribute's field on the sample instance built for this entity. A null value means
     * the collection starts out null. It returns false when there is no sample instance or no
     * field named like the attribute.
     */
    private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
        Object entity = scannerContext.entity;

        if(entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(
                    scannerContext.entityClass,
                    entityAttribute.getName()
            );

            if (attributeField != null) {
                // The instance was created without arguments, so its field values are whatever the
                // class's initializers set.
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(
                        entity,
                        attributeField
                );

                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Classifications for to-one attributes; NOT_AVAILABLE covers every attribute that fits none
     * of the other cases, including collections.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * MANY_TO_MANY is also the fallback when annotations do not decide the case.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Holds whether the add and remove helpers are missing; a status is valid only when both are
     * present.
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
     * Per-entity state shared by all the checks for one entity; built once per entity in scan and
     * never reused.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * One sample instance per entity is shared by every null-collection check, so the class is
         * instantiated once rather than once per attribute.
         */
        private final Object entity;
        /**
         * Counters start at zero for each new context; the association checks increment them and
         * postScanEntity reads them.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // May be null; isCollectionNullByDefault then returns false for every attribute of
            // this entity.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        static class AssociationInfo {

            private int manyToOneCount;

            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either counter is positive.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Returns the same constant on every call; nothing in this class reads it.
     */
    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
