/*
 * Walks every entity persister in the session factory's metamodel and inspects its mapping:
 * inheritance, natural-id caching, identifier generation, and each non-identifier attribute
 * including the version column. Whenever a pattern matches, it sends a specific event through the
 * inherited sender. For each entity a ScannerContext bundles the persister, its metamodel, the
 * mapped class, a default-constructed instance and two association counters. The attribute checks
 * increment those counters and postScanEntity reads them, which is why it is called after the
 * attribute loop. Most checks are wrapped in an Action handed to the inherited executor, and
 * nested checks submit further actions from inside those actions.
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
 * <code>Hibernate56MappingScanner</code> - Hibernate 5.6 mapping scanner
 */
public final class Hibernate56MappingScanner extends AbstractHibernate56Scanner {

    /**
     * Only forwards the configuration to the superclass; this class keeps no state of its own
     * outside the per-entity ScannerContext.
     */
    public Hibernate56MappingScanner(ConfigContext config) {
        super(config);
    }

    /**
     * Entry point: the whole scan is one Action, and inside it each entity persister from the
     * metamodel map, keyed by entity name, is examined in turn.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                for(Map.Entry<String, EntityPersister> entityPersisterMapEntry :
                        getSessionFactory().getMetamodel().entityPersisters().entrySet()) {
                    // A fresh context per entity resets the many-to-one and one-to-one counters to
                    // zero and creates a new probe instance, so results from one entity never
                    // carry into the next.
                    final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                    // Entity-level checks come first, then the identifier. Neither depends on
                    // attribute results, so their order relative to each other does not change
                    // which events are sent.
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // getProperties holds only non-identifier attributes; the identifier was
                    // handled above. The version property is among them and is routed by
                    // scanEntityAttribute.
                    final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel
                            .getProperties();

                    for (final NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Must follow the attribute loop, since it decides on the counters that
                    // scanEntityBasedAssociationAttribute increments for this context.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Scans the entity inheritance.
     * We only handle the table-per-class and single table strategies.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final EntityPersister entityPersister = scannerContext.entityPersister;

                // A UnionSubclassEntityPersister backs the table-per-class strategy. The event is
                // raised only when the persister reports more than one table.
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    final UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

                    // Only the root of a single-table hierarchy is tested, so a string
                    // discriminator is reported once per hierarchy rather than once for the root
                    // and again for each subclass sharing it.
                    if (singleTableEntityPersister
                            .getRootEntityName()
                            .equals(
                                    singleTableEntityPersister.getEntityName()
                            ) && singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
                        sender.send(new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                    }
                }
            }
        });
    }

    /**
     * Scans the entity cache
     */
    private void scanEntityCache(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final EntityPersister entityPersister = scannerContext.entityPersister;

                // Entities without a natural identifier are ignored; the event means a natural id
                // exists but has no natural-id cache.
                if (entityPersister.hasNaturalIdentifier()) {
                    if (!entityPersister.hasNaturalIdCache()) {
                        sender.send(new NaturalIdCacheEvent(scannerContext.entityClass));
                    }
                }
            }
        });
    }

    /**
     * Scans the identifier
     */
    private void scanEntityIdentifier(final ScannerContext scannerContext) {
        // Not wrapped in an Action itself; it only picks which generator scan to submit, both of
        // which run inside their own actions.
        final EntityPersister entityPersister = scannerContext.entityPersister;

        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A composite generator holds one sub-generator per generated component property, and each
        // of those is scanned as a basic generator below.
        if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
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
     * Scans the basic identifier generator
     */
    private void scanBasicIdentifierGenerator(
            final IdentifierGenerator identifierGenerator,
            final String identifierPropertyName,
            final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators obtain the key only after the INSERT runs.
                // IdentityGenerator is tested first so it gets its own event carrying whether the
                // dialect could have used sequences; any other post-insert generator gets the
                // generic event with its simple class name.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if(identifierGenerator instanceof IdentityGenerator) {
                        sender.send(new IdentityGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(),
                                dialect.supportsSequences()
                        ));
                    } else {
                        sender.send(new PostInsertGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName()
                        ));
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {

                    // A sequence-style generator on a dialect without sequences runs on a table
                    // instead, so it is reported as a table generator. The false passed here
                    // matches supportsSequences() being false on this path.
                    if (!dialect.supportsSequences()) {
                        sender.send(new TableGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                false
                        ));
                    }

                    // The optimizer check runs whether or not the dialect supports sequences.
                    final Optimizer optimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(optimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // A TableGenerator is always reported. The flag tells the receiver whether
                    // sequences were available on this dialect.
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));

                    // Same HiLo optimizer check as the sequence branch, since both generator types
                    // expose an Optimizer.
                    final Optimizer optimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(optimizer, scannerContext);
                }

                // The primitive-identifier check runs for every generator, including ones that
                // matched none of the branches above, such as an assigned identifier.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                final Getter identifierGetter = entityTuplizer.getIdentifierGetter();

                // Without an identifier getter there is no declared type to inspect, so the check
                // is skipped.
                if (identifierGetter != null) {
                    final Class identifierClass = identifierGetter.getReturnType();
                    // For example, an id declared as long returns long.class, which is primitive
                    // and triggers the event; a Long id returns Long.class and does not.
                    if (identifierClass.isPrimitive()) {
                        sender.send(new PrimitiveIdentifierEvent(
                                scannerContext.entityClass,
                                scannerContext.entityPersister.getIdentifierPropertyName(),
                                identifierClass
                        ));
                    }
                }
            }
        });
    }

    /**
     * Scans the composite identifier generator
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator,
                                                  final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                // The plans list is read reflectively from a non-public field of the generator.
                // The null check means a missing value just skips the sub-generator loop and goes
                // on to the component checks.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =  (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
                        identifierGenerator,
                        "generationPlans"
                );

                if (generationPlans != null) {
                    for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        IdentifierGenerator subGenerator =  (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,
                                "subGenerator"
                        );

                        Setter injector =  (Setter) ReflectionUtils.getFieldValueOrNull(
                                generationPlan,
                                "injector"
                        );

                        // A plan is scanned only when both its sub-generator and its injector were
                        // read; the injector's method name is the property name reported in the
                        // events.
                        if(subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }

                // Resolved in two steps. First the identifier property's own component type, as
                // with an embedded id. Then an identifier mapper component, as with an id class,
                // which replaces the first when the tuplizer exposes one.
                ComponentType componentType = null;

                final IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                if(entityTuplizer instanceof AbstractEntityTuplizer) {
                    final AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

                    final Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if(identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                if(componentType != null) {
                    final ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                    final String[] componentProperties = componentType.getPropertyNames();
                    // Each component property is mapped to its index, then to the component
                    // tuplizer's getter. For example, an id class with a primitive int field gets
                    // one event naming that field.
                    for (String componentProperty : componentProperties) {
                        final int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);

                        final Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
                        if (compositeIdentifierGetter != null) {
                            final Class identifierClass = compositeIdentifierGetter.getReturnType();
                            if (identifierClass.isPrimitive()) {
                                sender.send(new PrimitiveIdentifierEvent(
                                        scannerContext.entityClass,
                                        componentProperty,
                                        identifierClass
                                ));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Scans the entity sequence identifier
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer,
                                                   final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Both the HiLo optimizer and its legacy variant are reported. Any other
                // optimizer, or none at all, produces no event.
                if (identifierOptimizer instanceof HiLoOptimizer ||
                        identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {

                    sender.send(new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                }
            }
        });
    }

    /**
     * Scan the persistence attribute
     */
    private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The else-if chain sends each attribute to at most one specialised scan.
                // Attributes of any other kind are ignored.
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
     * Scans the basic attribute
     */
    private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Enum mappings appear as a CustomType wrapping an EnumType, so the user type is
                // unwrapped before the SQL type is read.
                final Type attributeType = entityAttribute.getType();

                if (attributeType instanceof CustomType) {
                    final UserType userType = ((CustomType) attributeType).getUserType();
                    if (userType instanceof EnumType) {
                        final EnumType enumType = (EnumType) userType;
                        final int[] sqlTypes = enumType.sqlTypes();

                        // Only the first SQL type is compared. VARCHAR here means the enum is
                        // stored by name as a string column.
                        if (Types.VARCHAR == sqlTypes[0]) {
                            sender.send(new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                    }
                } else if (isLobType(attributeType)) {
                    // Lazy LOB attributes are not reported. For eager ones, updatability and the
                    // entity's dynamic-update flag are passed along with the name.
                    if (!entityAttribute.isLazy()) {
                        final boolean updatable = entityAttribute.isUpdateable();
                        final boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

                        sender.send(new LargeColumnEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName(),
                                updatable,
                                dynamicUpdate
                        ));
                    }
                }
            }
        });
    }

    /**
     * Scans entity post association
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // isAssignableFrom accepts SQLServer2005Dialect and any subclass of it. For example, 2
        // many-to-one and 0 one-to-one-without-MapsId associations with dynamic update off send
        // the event with counts 2 and 0. With dynamic update on, nothing is sent.
        if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) &&
                scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
                !scannerContext.entityMetamodel.isDynamicUpdate()) {
            sender.send(new SqlServerForeignKeyLockingEvent(
                    scannerContext.entityClass,
                    scannerContext.associationInfo.manyToOneCount,
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount
            ));
        }
    }

    /**
     * Checks if the attribute is lob type
     */
    private boolean isLobType(final Type attributeType) {
        // Only standard basic types carry an SQL type descriptor here, so custom types always give
        // false.
        if (attributeType instanceof AbstractStandardBasicType) {
            final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

            // Any of these five descriptors counts as a large column; every other descriptor gives
            // false.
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
     * Scans the entity-based association attribute
     */
    private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute,
                                                     final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Starts from the JOIN fetch mode. Entity-valued associations can still become
                // eager through the type's own eagerness or a non-lazy target entity. Collections
                // rely on the fetch mode alone.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;

                final AssociationType associationType = entityAttribute.getType();

                if (!eagerFetching && (associationType instanceof EntityType)) {
                    final EntityType entityType = (EntityType) associationType;

                    eagerFetching = entityType.isEager(null);

                    // The target entity's persister is resolved through the owning persister's
                    // factory. A target whose metamodel is not lazy is always loaded eagerly,
                    // whatever the association says.
                    final Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if (joinable instanceof EntityPersister) {
                        final EntityPersister joinableEntityPersister = (EntityPersister) joinable;

                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                if (eagerFetching) {
                    sender.send(new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                // The batch and subselect checks only return true for collection types, so to-one
                // attributes never send these events.
                if (usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                if (usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(new SubSelectFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                // Classifies to-one associations. Collections classify as NOT_AVAILABLE and reach
                // the collection branch further down.
                final ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));

                    // Both counters feed postScanEntity once every attribute of this entity has
                    // been visited.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    // Plain many-to-one associations send no event of their own and only raise the
                    // count.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The proxy-unwrapping flag is read reflectively from the association type and
                    // cast to Boolean. The event is sent only when the entity is not instrumented,
                    // so the enhancement flag it carries is always false.
                    final boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    final boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if (!enhancedForLazyLoading) {
                        sender.send(new OneToOneParentSideEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName(),
                                enhancedForLazyLoading,
                                lazyToOneNoProxy
                        ));
                    }
                } else if (entityAttribute.getType().isCollectionType()) {

                    // Reached only by collection attributes. A to-one classified as
                    // ONE_TO_ONE_WITH_MAPS_ID, or NOT_AVAILABLE, is not a collection type and
                    // sends no event from this chain.
                    final CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();

                    if (collectionPersister.isExtraLazy()) {
                        sender.send(new ExtraLazyCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));
                    }

                    // Any collection whose elements are not entities counts as an element
                    // collection. For a bag, list or identifier bag this sends the list event and
                    // then the generic event, so two events in total.
                    if (isElementCollection(collectionPersister)) {
                        if(isList(collectionPersister)) {
                            sender.send(new ElementCollectionListEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        } else if(isArray(collectionPersister)) {
                            sender.send(new ElementCollectionArrayEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        }

                       sender.send(new ElementCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));

                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        // Entity collections land here. A non-inverse one-to-many with no
                        // mappedBy, which maps through a join column, is reported first and skips
                        // the many-to-many and bidirectional checks.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(new UnidirectionalOneToManyEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        } else if (collectionPersister.isManyToMany()) {

                            // A collection the persister calls many-to-many may still be
                            // classified as a unidirectional one-to-many over a join table.
                            final ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
                                    entityAttribute,
                                    collectionPersister,
                                    scannerContext
                            );

                            if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A BagType here is a List mapped without an order column.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sender.send(new ManyToManyListEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    ));
                                }
                                // Reported when the attribute's cascade style includes delete.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                    sender.send(new ManyToManyCascadeRemoveEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    ));
                                }

                                // Only the inverse, mutable side is checked. Add and remove
                                // methods are looked for first on the element class, taking the
                                // owning class. Only if that lookup fails is the owning class
                                // searched for methods taking the element class. The event carries
                                // the flags from that second lookup.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    final Class parentEntityClass = scannerContext.entityClass;
                                    final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {

                                        bidirectionalSynchronizationMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            sender.send(new BidirectionalSynchronizationEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName(),
                                                    childEntityClass,
                                                    bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                                    bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
                                            ));
                                        }
                                    }
                                }
                            } else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                // Raised when getManyToManyAssociationType decided the mapping is
                                // a one-to-many over a join table.
                                sender.send(new UnidirectionalOneToManyJoinTableEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                ));
                            }
                        } else {
                            // The remaining entity collections are one-to-many associations that
                            // are inverse or declare mappedBy. Here only the owning class is
                            // searched for add and remove methods taking the element class.
                            if (collectionPersister.isMutable()) {
                                final Class parentEntityClass = scannerContext.entityClass;
                                final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                final BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                        getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                                if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                    sender.send(new BidirectionalSynchronizationEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName(),
                                            childEntityClass,
                                            bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                            bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
                                    ));
                                }
                            }
                        }
                    }

                    // Applies to every collection attribute, element collections included, and
                    // depends on the probe instance built in ScannerContext.
                    if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sender.send(new NullCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));
                    }
                }
            }
        });
    }

    /**
     * Scans the version property attribute
     */
    private void scanVersionProperty(final VersionProperty versionProperty,
                                     final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                final Type versionType = versionProperty.getType();

                // Only standard basic version types are examined. TIMESTAMP, INTEGER and BIGINT
                // each send their own event, and any other SQL type, such as SMALLINT, sends
                // nothing.
                if (versionType instanceof AbstractStandardBasicType) {
                    final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

                    final int sqlType = sqlTypeDescriptor.getSqlType();
                    if (Types.TIMESTAMP == sqlType) {
                        sender.send(new TimestampVersionEvent(
                                scannerContext.entityClass,
                                versionProperty.getName()
                        ));
                    } else if (Types.INTEGER == sqlType) {
                        sender.send(new IntegerVersionColumnSizeEvent(
                                scannerContext.entityClass,
                                versionProperty.getName()
                        ));
                    } else if (Types.BIGINT == sqlType) {
                        sender.send(new LongVersionColumnSizeEvent(
                                scannerContext.entityClass,
                                versionProperty.getName()
                        ));
                    }
                }
            }
        });
    }

    /**
     * Treats anything that is not an entity type as an element collection, so both basic values
     * and embeddables count.
     */
    private boolean isElementCollection(final CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags and identifier bags count as lists alongside real lists, because the element-collection
     * list event is meant for all three.
     */
    private boolean isList(final CollectionPersister collectionPersister) {
        final CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    /**
     * Checked only when isList is false, so an array is never reported as a list.
     */
    private boolean isArray(final CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Obtains the to-one association type
     */
    private ToOneAssociationType getToOneAssociationType(final EntityBasedAssociationAttribute entityAttribute) {
        // A ManyToOneType also covers a logical one-to-one, that is, the side holding the foreign
        // key. Such an association is MapsId-style only when the owning entity's id comes from a
        // ForeignGenerator. The generator's property must also equal this association's property,
        // or the association must reference the primary key. A ForeignGenerator that matches
        // neither falls through to MANY_TO_ONE.
        final AssociationType associationType = entityAttribute.getType();

        if (associationType instanceof ManyToOneType) {
            final ManyToOneType manyToOneType = (ManyToOneType) associationType;

            if (manyToOneType.isLogicalOneToOne()) {
                final IdentifierGenerator identifierGenerator = entityAttribute
                        .getSource()
                        .getIdentifierGenerator();

                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    final ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

                    if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                            manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }

            return ToOneAssociationType.MANY_TO_ONE;
        } else if (associationType instanceof OneToOneType) {
            final OneToOneType oneToOneType = (OneToOneType) associationType;

            // A OneToOneType whose foreign key points to the parent is the side without the
            // foreign-key column. Every other OneToOneType, and every collection, ends as
            // NOT_AVAILABLE.
            if (oneToOneType.isOneToOne() &&
                    oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
                return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * Checks if the collection is a unidirectional one-to-many association
     * using a join column instead of a mappedBy child-side association.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(final CollectionPersister collectionPersister) {
        // All three must hold: a one-to-many, not inverse, and a mappedBy that is null or empty.
        return collectionPersister.isOneToMany() &&
                !collectionPersister.isInverse() &&
                StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * Checks if the entity attribute uses batch fetch
     */
    private boolean usesBatchFetch(final EntityBasedAssociationAttribute entityAttribute,
                                   final ScannerContext scannerContext) {
        // Any batch size above zero counts. Only collection persisters are asked, so every
        // non-collection association returns false.
        final AssociationType associationType = entityAttribute.getType();

        if (associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if (collectionPersister.getBatchSize() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the entity attribute uses SUBSELECT fetch
     */
    private boolean usesSubSelectFetch(final EntityBasedAssociationAttribute entityAttribute,
                                       final ScannerContext scannerContext) {
        // Mirrors usesBatchFetch but asks whether the collection persister can be loaded by
        // subselect.
        final AssociationType associationType = entityAttribute.getType();

        if (associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if (collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Obtains the many-to-many association type
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
            final EntityBasedAssociationAttribute entityAttribute,
            final CollectionPersister collectionPersister,
            final ScannerContext scannerContext) {
        // A null mappedBy returns MANY_TO_MANY straight away. Otherwise the element entity's
        // collection attributes are searched for one whose mappedBy equals this attribute's name.
        // Both sides' collection persisters are then compared by table name, and a shared table
        // means a true many-to-many.
        final String mappedByProperty = collectionPersister.getMappedByProperty();
        if (mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        } else {
            final EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister)
                    .getElementPersister();

            final EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

            for (final NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
                // Collection-typed attributes are cast to AssociationAttributeDefinition so their
                // collection persister can be reached.
                if (otherSideAttribute.getType().isCollectionType()) {
                    final AssociationAttributeDefinition otherSideAssociationAttributeDefinition =
                            (AssociationAttributeDefinition) otherSideAttribute;
                    final CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition
                            .toCollectionDefinition()
                            .getCollectionPersister();

                    if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
                        // For a collection type the associated joinable is its collection
                        // persister, so both table names are the collection tables.
                        final String tableName = entityAttribute.getType()
                                .getAssociatedJoinable(scannerContext.sessionFactory)
                                .getTableName();

                        final String otherSideTableName = ((EntityBasedAssociationAttribute)otherSideAttribute).getType()
                                .getAssociatedJoinable(scannerContext.sessionFactory)
                                .getTableName();

                        if (tableName.equals(otherSideTableName)) {
                            return ManyToManyAssociationType.MANY_TO_MANY;
                        }
                    }
                }
            }
        }

        // When no matching mappedBy side was found, the JPA annotation on the mapped field or
        // getter decides. With neither annotation present, the result defaults to MANY_TO_MANY.
        final Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
        if (entityAttributeMember instanceof Field) {
            final Field entityAttributeField = (Field) entityAttributeMember;
            if (entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if (entityAttributeMember instanceof Method) {
            final Method entityAttributeMethod = (Method) entityAttributeMember;
            if (entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * The attribute's index in its owning entity's metamodel picks the tuplizer getter. Its member
     * is a Field under field access and a Method under property access.
     */
    private Member getEntityAttributeMember(final EntityBasedAssociationAttribute entityAttribute) {
        final EntityPersister entityPersister = entityAttribute.getSource();
        final EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();

        final int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(
                entityAttribute.getName()
        );

        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Obtains the bidirectional synchronization method status by looking for
     * add and remove methods of thisEntityClass taking thatEntityClass.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            final Class thisEntityClass,
            final Class thatEntityClass) {

        // Each flag is true when the lookup for that prefix finds nothing. For example, a class
        // with addTag but no removeTag method for the other class gives add false and remove true,
        // so isValid is false.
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

    private boolean isCollectionNullByDefault(
            final EntityBasedAssociationAttribute entityAttribute,
            final ScannerContext scannerContext) {
        // The probe instance is null when the entity class could not be instantiated, and then the
        // check gives false.
        final Object entity = scannerContext.entity;

        if (entity != null) {
            // The field is looked up on the entity class by the attribute name. If no field with
            // that name is found, the check gives false.
            final Field attributeField = ReflectionUtils.getFieldOrNull(
                    scannerContext.entityClass,
                    entityAttribute.getName()
            );

            if (attributeField != null) {
                final Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(
                        entity,
                        attributeField
                );

                // A null in a freshly constructed instance means the collection is initialised
                // neither at its declaration nor in the constructor.
                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The two outcomes of getManyToManyAssociationType, which never returns null.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Classification used to pick which to-one event to send and which counter to raise.
     * NOT_AVAILABLE covers collections and the other side of a one-to-one.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Per-entity state created once for each persister in scan and shared by every action
     * scheduled for that entity.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final Object entity;

        /**
         * The only mutable part of the context: counters raised during attribute scanning.
         */
        private final AssociationInfo associationInfo;

        private ScannerContext(final EntityPersister entityPersister) {

            this.associationInfo = new AssociationInfo();

            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = this.entityPersister.getMappedClass();
            // A default-constructed instance used only by isCollectionNullByDefault to read the
            // initial values of collection fields.
            this.entity = ReflectionUtils.newInstanceOrNull(this.entityClass);
        }

        /**
         * Counts start at zero for each new context. The counts are raised only by
         * scanEntityBasedAssociationAttribute and read by postScanEntity.
         */
        static class AssociationInfo {

            private int manyToOneCount;

            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either counter is at least one.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return this.manyToOneCount > 0 || this.oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Each flag is true when no method with that prefix was found for the other entity class.
     */
    private static final class BidirectionalSynchronizationMethodStatus {
        private final boolean addMethodMissing;
        private final boolean removeMethodMissing;

        BidirectionalSynchronizationMethodStatus(final boolean addMethodMissing, final boolean removeMethodMissing) {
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
         * Valid only when both the add and the remove method are present.
         */
        boolean isValid () {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Returns a fixed constant; nothing else in this class reads it.
     */
    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
