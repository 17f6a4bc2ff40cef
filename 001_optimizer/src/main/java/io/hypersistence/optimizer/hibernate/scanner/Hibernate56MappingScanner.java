/*
 * Inspects the Hibernate mapping metadata of every entity in the session factory and emits mapping
 * events for the patterns it finds. scan() builds one ScannerContext per entity persister, holding
 * the persister, its metamodel, the mapped class, a default-constructed instance and zeroed
 * association counters. It then runs the inheritance, cache and identifier checks, dispatches each
 * non-identifier attribute to the association, basic or version checks, and last calls
 * postScanEntity, which reads the counters those attribute checks increment. Each check is wrapped
 * in an Action handed to the inherited executor. Every event passes through sendEvent, which names
 * Map-based entities before handing the event to the inherited sender.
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
 * {@link Hibernate56MappingScanner} is a {@link AbstractHibernate56Scanner} that provides mapping scans for Hibernate 5.6.
 *
 */
public final class Hibernate56MappingScanner extends AbstractHibernate56Scanner {

    /**
     * Constructor.
     *
     * @param context the {@link ConfigContext}
     */
    public Hibernate56MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * Scans the underlying Hibernate context.
     */
    @Override
    public final void scan() {
        // The whole pass is one Action given to the inherited executor, and every check it starts
        // is submitted as its own nested Action. The dialect used by the checks is an inherited
        // field.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The map is keyed by entity name. A fresh ScannerContext per persister means
                // association counters start at zero for each entity and are never shared between
                // entities.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters()
                        .entrySet()) {
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // Only non-identifier attributes come back here, including the version
                    // property. The identifier has already been handled by scanEntityIdentifier
                    // above.
                    NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

                    for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Called after the attribute loop because it decides on the many-to-one and
                    // one-to-one counters that scanEntityBasedAssociationAttribute increments
                    // while the attributes are scanned.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Flags two inheritance mappings. A union-subclass persister that spans several tables raises
     * a table-per-class event. A single-table persister raises a string-discriminator event only
     * when it is the hierarchy root, so a hierarchy with one root and three subclasses produces
     * one event instead of four.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sendEvent(
                                scannerContext,
                                new TablePerClassInheritanceEvent(
                                        scannerContext.entityClass
                                )
                        );
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Comparing the root entity name with the entity's own name limits the check
                    // to the root. Subclass persisters share the root's discriminator and would
                    // only repeat the same finding.
                    if (
                            singleTableEntityPersister.getRootEntityName().equals(
                            singleTableEntityPersister.getEntityName()
                    ) &&
                            singleTableEntityPersister.getDiscriminatorType() instanceof StringType
                    ) {
                        sendEvent(
                                scannerContext,
                                new StringDiscriminatorTypeEvent(
                                        scannerContext.entityClass
                                )
                        );
                    }
                }
            }
        });
    }

    /**
     * Raises an event when the entity declares a natural identifier but has no natural-id cache.
     * Entities without a natural identifier are skipped whatever their cache setting.
     */
    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if(entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sendEvent(
                            scannerContext,
                            new NaturalIdCacheEvent(
                                    scannerContext.entityClass
                            )
                    );
                }
            }
        });
    }

    /**
     * Routes the entity's identifier generator. A composite nested generator is unpacked so that
     * each of its sub-generators can be scanned, and any other generator, including null, goes
     * straight to the basic scan with the identifier property name.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator){
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Classifies a single generator through an instanceof chain. Post-insert generators come
     * first, split into IdentityGenerator and the rest, followed by sequence-style, table and
     * multiple hi/lo table generators. Any other generator raises nothing from the chain. The
     * primitive-identifier check at the end runs whatever the generator was, so an entity with an
     * assigned id is still inspected for it. HiLoOptimizerEvent and the primitive check use the
     * persister's identifier property name rather than the identifierPropertyName parameter.
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, String identifierPropertyName, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    // The identity event also records whether the dialect could use sequences, so
                    // the event can tell apart databases that have an alternative from those that
                    // do not.
                    if (identifierGenerator instanceof IdentityGenerator) {
                        sendEvent(
                                scannerContext,
                                new IdentityGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        identifierGenerator.getClass().getSimpleName(),
                                        dialect.supportsSequences()
                                )
                        );
                    } else {
                        sendEvent(
                                scannerContext,
                                new PostInsertGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        identifierGenerator.getClass().getSimpleName()
                                )
                        );

                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // A SequenceStyleGenerator on a dialect without sequence support is backed by
                    // a table, so it is reported as a table generator. The false argument mirrors
                    // the failed supportsSequences() test.
                    if (!dialect.supportsSequences()) {
                        sendEvent(
                                scannerContext,
                                new TableGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        false
                                )
                        );
                    }

                    // The optimizer is checked whether or not sequences are supported, so a hi/lo
                    // optimizer is reported in both cases.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // An explicit TableGenerator is reported unconditionally, together with the
                    // dialect's sequence support, before its optimizer is checked for hi/lo.
                    sendEvent(
                            scannerContext,
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );

                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
                    // This generator exposes no optimizer to inspect, so both the table event and
                    // the hi/lo event are sent unconditionally.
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

                // The identifier getter can be null, in which case no primitive check is made.
                // When its return type is primitive, for example long, the event carries
                // long.class.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                if (identifierGetter != null) {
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
        });
    }

    /**
     * Scans a composite identifier in two stages. First, the private generationPlans, subGenerator
     * and injector fields of Hibernate's generator classes are read reflectively, and each plan
     * with both a sub-generator and an injector goes to scanBasicIdentifierGenerator, with the
     * setter's method name as the property name. Plans with a null value are skipped. Second,
     * every property of the composite component is checked for a primitive getter type.
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
                // A null list, which is what getFieldValueOrNull gives when the field cannot be
                // read, skips the sub-generator scan without failing the rest of this Action.
                if(generationPlans != null) {
                    for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");
                        if(subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }

                ComponentType componentType = null;
                // The component type comes from the identifier property when its type is a
                // ComponentType. It is then replaced by the tuplizer's identifier mapper type when
                // that is also a ComponentType, so the mapper's properties are the ones checked.
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

                if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                if (entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

                    if(identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                if(componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                    String[] componentProperties = componentType.getPropertyNames();

                    // Each component property is resolved to its index and then to the component
                    // tuplizer's getter. A property whose getter is null is skipped, and a
                    // primitive return type, for example int, raises an event naming that
                    // component property.
                    for (String componentProperty : componentProperties) {
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

                        if (compositeIdentifierGetter != null) {
                            Class identifierClass = compositeIdentifierGetter.getReturnType();
                            if (identifierClass.isPrimitive()) {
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
        });
    }

    /**
     * Raises a hi/lo event only for HiLoOptimizer or LegacyHiLoAlgorithmOptimizer. Any other
     * optimizer, or a null one (instanceof is false for null), raises nothing.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof HiLoOptimizer ||
                        identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                    sendEvent(
                            scannerContext,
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
     * Dispatches by attribute kind, checking association first, then basic, then version. An
     * attribute matching none of the three is skipped without an event.
     */
    private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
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
                    scanVersionProperty(
                            (VersionProperty) entityAttribute,
                            scannerContext
                    );
                }
            }
        });
    }

    /**
     * Checks a basic attribute in one of two exclusive branches. A CustomType wrapping Hibernate's
     * EnumType is tested for string storage. Any other type is tested for a large-object SQL type,
     * so a custom type is never reported as a large column.
     */
    private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                if(attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();
                    if (userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        // Only the first SQL type is compared. When it is VARCHAR the enum is
                        // stored by name and the event is raised, and any other first type is
                        // ignored.
                        int[] sqlTypes = enumType.sqlTypes();
                        //noinspection MagicConstant
                        if (Types.VARCHAR == sqlTypes[0]) {
                            sendEvent(
                                    scannerContext,
                                    new EnumTypeStringEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        }
                    }
                } else if(isLobType(attributeType)) {
                    // Lazy attributes are skipped. For an eagerly loaded large column, the event
                    // records whether the column is updatable and whether the entity uses dynamic
                    // update, since both decide whether the value is rewritten by every UPDATE.
                    if(!entityAttribute.isLazy()) {
                        boolean updatable = entityAttribute.isUpdateable();
                        boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                        sendEvent(
                                scannerContext,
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
     * Runs inline after the attribute scans, not through the executor. isAssignableFrom also
     * matches subclasses of SQLServer2005Dialect. For example, an entity with two many-to-one
     * associations, no one-to-one without MapsId and dynamic update off gets an event carrying
     * counts 2 and 0.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
            if (
                    scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
                            !scannerContext.entityMetamodel.isDynamicUpdate()
            ) {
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

    /**
     * Returns true only for an AbstractStandardBasicType whose SQL descriptor is a BLOB, CLOB,
     * NCLOB, VARBINARY or LONGNVARCHAR descriptor. Custom types and every other descriptor return
     * false.
     */
    private boolean isLobType(Type attributeType) {
        if(attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            SqlTypeDescriptor sqlTypeDescriptor =
                    standardBasicType.getSqlTypeDescriptor();
            if(
                sqlTypeDescriptor instanceof BlobTypeDescriptor ||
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
     * Runs independent checks on one association attribute: eager fetching, batch fetching and
     * subselect fetching, then either the to-one classification or, for collections, the
     * extra-lazy, element-collection, one-to-many, many-to-many and null-default checks. Several
     * events can be raised for the same attribute.
     */
    private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode alone makes the association eager. For entity-typed (to-one)
                // associations the mapped eager flag and the target entity's laziness are also
                // consulted, but only when the fetch mode has not already decided it.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                AssociationType associationType = entityAttribute.getType();
                if (!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // With null as the override, the association's own mapped eagerness is
                    // returned.
                    eagerFetching = entityType.isEager(null);

                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if (joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        // A target entity whose metamodel is not lazy cannot be proxied, so the
                        // to-one is loaded eagerly even if it was mapped lazy.
                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                if (eagerFetching) {
                    sendEvent(
                            scannerContext,
                            new EagerFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // Batch and subselect fetching are checked separately from eagerness, so an
                // attribute can raise both of these events and the eager event.
                if (usesBatchFetch(entityAttribute, scannerContext)) {
                    sendEvent(
                            scannerContext,
                            new BatchFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                if (usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sendEvent(
                            scannerContext,
                            new SubSelectFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // The to-one classification feeds the counters read by postScanEntity. Only
                // ONE_TO_ONE_WITHOUT_MAPS_ID and MANY_TO_ONE are counted. ONE_TO_ONE_WITH_MAPS_ID
                // and NOT_AVAILABLE fall through to the collection test, which is false for a
                // to-one type.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sendEvent(
                            scannerContext,
                            new OneToOneWithoutMapsIdEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The parent-side event is sent only when the entity is not bytecode-enhanced,
                    // so its enhancedForLazyLoading argument is false whenever it is sent. The
                    // no-proxy flag is read reflectively from the association type's private
                    // unwrapProxy field and unboxed.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if (!enhancedForLazyLoading) {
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
                } else if (entityAttribute.getType().isCollectionType()) {
                    // The collection persister resolved here drives every collection check below.
                    // The null-default check at the end runs for every collection attribute,
                    // element collections included.
                    CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();

                    if (collectionPersister.isExtraLazy()) {
                        sendEvent(
                                scannerContext,
                                new ExtraLazyCollectionEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                )
                        );
                    }

                    // For an element collection, a list, bag or idbag raises the list event and an
                    // array raises the array event. The generic element-collection event follows
                    // in every case, so a List element collection produces two events.
                    if (isElementCollection(collectionPersister)) {

                        if (isList(collectionPersister)) {
                            sendEvent(
                                    scannerContext,
                                    new ElementCollectionListEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        } else if (isArray(collectionPersister)) {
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
                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sendEvent(
                                    scannerContext,
                                    new UnidirectionalOneToManyEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        } else if (collectionPersister.isManyToMany()) {
                            // Persisters flagged many-to-many include one-to-many associations
                            // mapped through a join table, so the attribute is classified before
                            // the many-to-many checks are applied.
                            ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
                                    entityAttribute,
                                    collectionPersister,
                                    scannerContext
                            );

                            if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {

                                // A BagType here is a many-to-many collection with bag semantics,
                                // which raises the list event.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sendEvent(
                                            scannerContext,
                                            new ManyToManyListEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }

                                // Cascading DELETE across a many-to-many association is reported
                                // because removing one side cascades to entities that other rows
                                // may still reference.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                    sendEvent(
                                            scannerContext,
                                            new ManyToManyCascadeRemoveEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }

                                // For the inverse, mutable side, the child class is checked first
                                // for add and remove methods taking the parent, then the parent
                                // for methods taking the child. The event is raised only if both
                                // checks fail, and its missing flags come from the second,
                                // parent-side check. Example: child has neither method and parent
                                // has addX but no removeX, giving an event with add false and
                                // remove true.
                                if (collectionPersister.isInverse() &&
                                        collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus =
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

                            } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                sendEvent(
                                        scannerContext,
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

                    // Uses the default-constructed instance held in the ScannerContext. A
                    // collection field left null after construction raises the event.
                    if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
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
        });
    }

    /**
     * Maps the version column's SQL type to an event: TIMESTAMP raises the timestamp event,
     * INTEGER the integer size event and BIGINT the long size event. Other SQL types, and version
     * types that are not AbstractStandardBasicType, raise nothing.
     */
    private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                if(versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                    int sqlType = sqlTypeDescriptor.getSqlType();
                    //noinspection MagicConstant
                    if(Types.TIMESTAMP == sqlType) {
                        sendEvent(
                                scannerContext,
                                new TimestampVersionEvent(
                                        scannerContext.entityClass,
                                        versionProperty.getName()
                                )
                        );
                    } else if(Types.INTEGER == sqlType) {
                        sendEvent(
                                scannerContext,
                                new IntegerVersionColumnSizeEvent(
                                        scannerContext.entityClass,
                                        versionProperty.getName()
                                )
                        );
                    } else if(Types.BIGINT == sqlType) {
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
        });
    }

    /**
     * Any element type that is not an entity type, whether basic or embeddable, counts as an
     * element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bag, list and identifier-bag collection types are all treated as list-like, so a
     * java.util.List mapped with or without an order column, or as an idbag, returns true.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        return (collectionPersister.getCollectionType() instanceof ArrayType);
    }

    /**
     * A plain many-to-one gives MANY_TO_ONE. A logical one-to-one on a ManyToOneType is
     * WITHOUT_MAPS_ID unless the owning entity's identifier comes from a ForeignGenerator. With a
     * ForeignGenerator, it is WITH_MAPS_ID when the generator's property matches the association's
     * property or the association references the primary key, and otherwise it falls through to
     * MANY_TO_ONE. A OneToOneType is PARENT_SIDE only with foreign-key direction TO_PARENT, and
     * every other type is NOT_AVAILABLE.
     */
    private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();
        if (associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if (manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                }
                ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                if (
                        foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                                manyToOneType.isReferenceToPrimaryKey()
                ) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
            return ToOneAssociationType.MANY_TO_ONE;
        } else if (associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            if (oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
                return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
            }
        }
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * True only for a one-to-many that owns the association (not inverse) and has no mappedBy
     * property, meaning the parent side manages the child's foreign key by itself. A null or empty
     * mappedBy both count as absent.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse() && StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * Resolves the collection persister through the session factory. Any positive batch size, for
     * example 10, returns true, and zero, negative sizes and non-collection types return false.
     */
    private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
        if (associationType.isCollectionType()) {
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
     * Same resolution as usesBatchFetch, returning true when the collection persister is
     * subselect-loadable. Non-collection types return false.
     */
    private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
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

    private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {
        String mappedByProperty = collectionPersister.getMappedByProperty();
        if (mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
        EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

        // Only collection-typed attributes of the other entity are cast to
        // AssociationAttributeDefinition, so basic attributes never reach the cast.
        for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
            if (otherSideAttribute.getType().isCollectionType()) {
                AssociationAttributeDefinition otherSideAssociationAttributeDefinition =
                        (AssociationAttributeDefinition) otherSideAttribute;

                CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition
                        .toCollectionDefinition()
                        .getCollectionPersister();

                if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
                    String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                    String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();

                    // Equal table names mean both sides map the same join table, which makes this
                    // a genuine many-to-many pair.
                    if(tableName.equals(otherSideTableName)) {
                        return ManyToManyAssociationType.MANY_TO_MANY;
                    }
                }
            }
        }

        // The annotation fallback reads the Java member behind the attribute's getter. This covers
        // both field and property access, since the member is either a Field or a Method.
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
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Looks up the attribute's index in the owning entity's metamodel and returns the member
     * behind the tuplizer's getter at that index, either a Field or a Method depending on the
     * access type.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Each flag is true when ReflectionUtils finds no method on thisEntityClass whose name starts
     * with the prefix for thatEntityClass. The argument order therefore decides which side is
     * inspected.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Returns true only when the default-constructed instance exists, a field with the attribute's
     * exact name is found, and its value is null. For example, an uninitialized List<Phone> phones
     * field gives true, and one initialized to new ArrayList<>() gives false. A null instance or a
     * missing field gives false.
     */
    private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        Object entity = scannerContext.entity;
        if (entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if (attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Outcome of getManyToManyAssociationType for collections Hibernate flags as many-to-many: a
     * real many-to-many, or a one-to-many mapped through a join table.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Outcome of getToOneAssociationType. NOT_AVAILABLE covers every association that is neither a
     * many-to-one nor a parent-side one-to-one, collections included.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Holds the result of one add/remove method lookup. isValid requires both methods to be
     * present, and the two missing flags are passed into BidirectionalSynchronizationEvent.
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
     * Per-entity state shared by every check run for one persister. It is built once per persister
     * in scan() and passed to each check and to sendEvent.
     */
    private static final class ScannerContext {

        private final SessionFactoryImplementor sessionFactory;

        private final EntityPersister entityPersister;

        private final EntityMetamodel entityMetamodel;

        private final Class entityClass;

        private final Object entity;

        /**
         * Each context starts with its own zeroed counters. The association scan increments them
         * and postScanEntity reads them.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // May be null, as the check in isCollectionNullByDefault shows. In that case no
            // null-collection events are raised for the entity.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counts of the entity's many-to-one associations and of its one-to-one associations
         * without MapsId, filled by the association scan.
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
     * When an event's entity class is Map, the class does not identify the entity, so the
     * persister's entity name is written reflectively into the event's private entityName field
     * before it is sent. All other events are sent unchanged.
     */
    private void sendEvent(ScannerContext scannerContext, Event event) {
        if(event instanceof EntityMappingEvent) {
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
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
        // Constant returned for this scanner class through the base scanner's getSignature
        // contract.
        return -173352958;
    }
}
