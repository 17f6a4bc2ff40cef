/*
 * Walks every entity persister of the Hibernate session factory and reports questionable mapping
 * choices as events through the inherited sender. For each entity, scan builds a ScannerContext
 * that holds the persister, metamodel, mapped class and a default-constructed instance. It then
 * checks inheritance, natural-id caching, identifier generation, each non-identifier attribute
 * and, last, foreign-key locking under SQLServer2005Dialect. Most checks are wrapped in an Action
 * and handed to the inherited executor, and nested checks are wrapped again. Association checks
 * increment counters in the context's AssociationInfo, which postScanEntity reads after the
 * attribute loop for the same entity.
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
 * MappingScanner - Mapping Scanner for Hibernate 5.1
 *
 */
public final class Hibernate51MappingScanner extends AbstractHibernate51Scanner {

    /**
     * The executor, sender, dialect and getSessionFactory used throughout are not declared in this
     * class, so they reach it through the superclass that receives this context.
     */
    public Hibernate51MappingScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // The whole scan is a single Action. Each entity gets a fresh ScannerContext, so the
        // association counters of one entity never leak into the next.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only the persister value of each entry is used; the entity-name key is ignored.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getEntityPersisters().entrySet()) {

                    // Building the context also tries to instantiate the mapped class, and that
                    // instance is later used to read default field values.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                    scanEntityInheritance(scannerContext);

                    scanEntityCache(scannerContext);

                    scanEntityIdentifier(scannerContext);

                    // getProperties yields only non-identifier attributes; the identifier was
                    // already handled by scanEntityIdentifier.
                    NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

                    for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Called after every attribute of this entity has gone through
                    // scanEntityAttribute, because it reads the many-to-one and one-to-one
                    // counters that the association scan increments.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    @Override
    public final int getSignature() {
        // Fixed integer that the base type asks each scanner for; the value is returned as is.
        return 2137312637;
    }

    /**
     * Reports a TABLE_PER_CLASS hierarchy when its union persister is multi-table, and a
     * single-table hierarchy whose discriminator is a string. Persisters of any other kind, such
     * as joined inheritance, send nothing here.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;

                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister =
                            (UnionSubclassEntityPersister) entityPersister;

                    // The event is sent only when the union persister reports more than one table.
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister =
                            (SingleTableEntityPersister) entityPersister;

                    // Only the root of a single-table hierarchy is checked, so the hierarchy
                    // yields one event instead of one per subclass. Example: for root Post with
                    // subclass Announcement, Post has root name Post and is checked, while
                    // Announcement has root name Post and is skipped.
                    if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {

                        // A StringType discriminator, which is the JPA default, stores a text
                        // value in every row of the shared table.
                        if (singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
                            sender.send(new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                        }
                    }
                }
            }
        });
    }

    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;

                // An entity with a natural identifier but no natural-id cache triggers the event.
                // Entities without a natural id never trigger it.
                if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sender.send(new NaturalIdCacheEvent(scannerContext.entityClass));
                }
            }
        });
    }

    /**
     * Runs directly rather than inside an Action and only picks the branch. A composite generator
     * is opened up into its per-property sub-generators, and any other generator, including null,
     * goes to the basic scan.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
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
     * Classifies a single identifier generator and then checks whether the entity's identifier
     * getter returns a primitive. For composite identifiers it is called once per sub-generator,
     * with the injector's method name as identifierPropertyName. The primitive check at the end
     * always uses the entity's own identifier getter.
     */
    private void scanBasicIdentifierGenerator(IdentifierGenerator identifierGenerator, String identifierPropertyName, ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // IdentityGenerator is itself a post-insert generator, so the outer test admits it
                // and the inner test separates it. Only the identity event carries whether the
                // dialect supports sequences. Other post-insert generators get the plain
                // post-insert event.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
                        sender.send(new IdentityGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(),
                                dialect.supportsSequences()));
                    } else {
                        sender.send(new PostInsertGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName()));
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // When the dialect has no sequences, SequenceStyleGenerator works on a table
                    // instead, so it is reported as a table generator. The false argument records
                    // that sequences are unavailable.
                    if (!dialect.supportsSequences()) {
                        sender.send(new TableGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                false));
                    }

                    // Both the sequence and table branches pass their optimizer on to the hi/lo
                    // check.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();

                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // An explicit TableGenerator is always reported. The flag tells whether the
                    // dialect could have offered sequences instead.
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()));

                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();

                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }

                // Runs for every generator kind, including null and unrecognised ones, because a
                // primitive identifier such as long has no null value.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();

                // When the tuplizer has no identifier getter, the primitive check is skipped.
                if (identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();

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
     * Handles an identifier made of several properties. Each sub-generator recorded in the
     * composite generator is scanned as a basic generator, and then each component property of the
     * identifier type is checked for a primitive Java type.
     */
    private void scanCompositeIdentifierGenerator(CompositeNestedGeneratedValueGenerator identifierGenerator, ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                // The generation plans are read from a private field by reflection. A null result,
                // for example when the field cannot be read, skips the sub-generator scan but not
                // the component check below.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
                                ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");

                if(generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        IdentifierGenerator subGenerator =
                                (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                        // A plan is scanned only when both its generator and its setter were read.
                        // The setter's method name stands in for the property name in any events.
                        if (subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }

                // Chosen from two sources, and the later one wins. The identifier property's type
                // is tried first, then the tuplizer's identifier mapper type replaces it whenever
                // that type is a component.
                ComponentType componentType = null;

                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

                if (identifierProperty != null) {
                    if (identifierProperty.getType() instanceof ComponentType) {
                        componentType = (ComponentType) identifierProperty.getType();
                    }
                }

                // Only AbstractEntityTuplizer exposes getIdentifierMapperType, so other tuplizers
                // keep the component found from the identifier property.
                if (entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if (identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                if(componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                    String[] componentProperties = componentType.getPropertyNames();

                    // Each component property name is turned into its index in the component, and
                    // that index selects the matching getter. The event is therefore keyed by the
                    // component property name rather than the entity's identifier name.
                    for (String componentProperty : componentProperties) {
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

                        if (compositeIdentifierGetter != null) {
                            Class identifierClass = compositeIdentifierGetter.getReturnType();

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
     * Sends one event for either hi/lo optimizer flavour; a null or any other optimizer sends
     * nothing. The event is named with the persister's identifier property name, not the name
     * passed into scanBasicIdentifierGenerator.
     */
    private void scanEntitySequenceBasedIdentifier(Optimizer identifierOptimizer, ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof HiLoOptimizer ||
                        identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                    sender.send(new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName()));
                }
            }
        });
    }

    /**
     * Dispatches by the runtime class of the attribute: association, basic, or version. Attributes
     * of any other class are skipped without an event.
     */
    private void scanEntityAttribute(NonIdentifierAttribute entityAttribute, ScannerContext scannerContext) {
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
     * Checks an enum stored as text, and also a large-object column loaded eagerly. An attribute
     * whose type is a CustomType is never treated as a LOB, because the else-if is reached only
     * for other types.
     */
    private void scanEntityBasedBasicAttribute(EntityBasedBasicAttribute entityAttribute, ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();

                if (attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();

                    if (userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        // Only the first SQL type code is compared. When it is VARCHAR, the enum
                        // is stored by its name, and an event is sent; any other code sends
                        // nothing.
                        int[] sqlTypes = enumType.sqlTypes();

                        if (Types.VARCHAR == sqlTypes[0]) {
                            sender.send(new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                    }
                }
                else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // Reached for a LOB-like, non-lazy attribute. The event records whether the
                    // column is updatable and whether the entity uses dynamic update, because
                    // without dynamic update Hibernate writes every updatable column in each
                    // UPDATE.
                    boolean updatable = entityAttribute.isUpdateable();
                    boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

                    sender.send(new LargeColumnEvent(scannerContext.entityClass, entityAttribute.getName(),
                        updatable, dynamicUpdate));
                }
            }
        });
    }

    /**
     * Runs directly, not inside an Action. The test uses isAssignableFrom, so any dialect that
     * subclasses SQLServer2005Dialect also qualifies.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {

            // Needs at least one counted many-to-one or one-to-one without MapsId, and the entity
            // must not use dynamic update. Example: 2 many-to-one associations, 0 such one-to-ones
            // and no dynamic update send one event with counts 2 and 0.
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
     * Returns true only for a standard basic type whose SQL descriptor is one of five large or
     * binary kinds. Custom and non-basic types, and any other descriptor, return false.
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
     * Runs the fetch-strategy checks, the to-one classification and, for collections, the
     * element-collection, one-to-many, many-to-many, synchronization and null-default checks.
     * Several independent events can come from a single attribute.
     */
    private void scanEntityBasedAssociationAttribute(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // FetchMode.JOIN on the attribute already counts as eager, and in that case the
                // to-one checks below are skipped.
                boolean eagerFetching = (entityAttribute.getFetchMode() == FetchMode.JOIN);

                AssociationType associationType = entityAttribute.getType();

                // For an entity reference not marked JOIN, the private eager flag of the
                // EntityType decides. Overwriting the value is harmless here, because this branch
                // is entered only while eagerFetching is still false.
                if (!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;

                    eagerFetching = (boolean)ReflectionUtils.getFieldValue(entityType, "eager");

                    // When the target entity's metamodel is not lazy, the association counts as
                    // eager even if its own eager flag is false.
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if(joinable instanceof EntityPersister){
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        if(!joinableEntityPersister.getEntityMetamodel().isLazy()){
                            eagerFetching = true;
                        }
                    }
                }

                if (eagerFetching) {
                    sender.send(new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                // Batch and subselect fetching are tested separately, so one collection can
                // produce both events.
                if (usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                if (usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                // Collection attributes resolve to NOT_AVAILABLE, so the to-one branches below
                // never fire for them.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID ==
                        toOneAssociationType) {
                    sender.send(new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName()));

                    // Counted for postScanEntity, which reports foreign-key locking under
                    // SQLServer2005Dialect.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE ==
                        toOneAssociationType) {
                    // A many-to-one sends no event of its own; it only feeds the count used by
                    // postScanEntity.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE ==
                        toOneAssociationType) {
                    // The parent side is reported unless the persister is instrumented and the
                    // type's private unwrapProxy flag is set. Both flags go into the event.
                    // Example: instrumented true and unwrapProxy false send the event with those
                    // two values.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sender.send(
                                new OneToOneParentSideEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName(),
                                        enhancedForLazyLoading,
                                        lazyToOneNoProxy));
                    }
                }

                // All checks from here on apply only to collection-valued associations.
                if (entityAttribute.getType().isCollectionType()) {
                    CollectionPersister collectionPersister =
                            entityAttribute.toCollectionDefinition().getCollectionPersister();

                    if (collectionPersister.isExtraLazy()) {
                        sender.send(new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }

                    // A collection whose elements are not entities is an element collection. A
                    // list-shaped or array one also gets its specific event, so it produces two
                    // events in total.
                    if (isElementCollection(collectionPersister)) {
                        if (isList(collectionPersister)) {
                            sender.send(new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName()));
                        } else if (isArray(collectionPersister)) {
                            sender.send(new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }

                        sender.send(new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        // An owning one-to-many collection (not inverse) that has no mappedBy is
                        // reported as unidirectional with a join column.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                        else if (collectionPersister.isManyToMany()) {
                            // A collection persisted as many-to-many may still be a one-to-many
                            // with a join table, which is why the mapping is classified before any
                            // many-to-many checks run.
                            ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);

                            if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A BagType here means the many-to-many is mapped with bag
                                // semantics, which covers List attributes without an order column.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sender.send(new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName()));
                                }
                                // The event is sent when the attribute's cascade style cascades
                                // the DELETE action.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                    sender.send(new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName()));
                                }
                                // On the inverse, mutable side, synchronization methods are first
                                // looked up on the child class, then on this parent class. The
                                // event is sent only when both lookups fail, and it reports the
                                // missing flags from the parent lookup. Example: child lacks
                                // remove and parent lacks both, so the event says add missing and
                                // remove missing.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                                        if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            sender.send(
                                                    new BidirectionalSynchronizationEvent(
                                                            scannerContext.entityClass, entityAttribute.getName(), childEntityClass,
                                                            bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                                            bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()));
                                        }
                                    }
                                }
                            } else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                sender.send(new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName()));
                            }
                        } else if (collectionPersister.isMutable()) {
                            // Reached by a mutable entity collection that is neither a
                            // unidirectional join-column one-to-many nor many-to-many, which is
                            // the mappedBy or inverse one-to-many. Here only this parent class is
                            // searched for add and remove methods that take the child.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                    getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                            if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                sender.send(
                                        new BidirectionalSynchronizationEvent(
                                                scannerContext.entityClass, entityAttribute.getName(), childEntityClass,
                                                bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                                bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()));
                            }
                        }
                    }

                    // Applies to every collection attribute, element collections included, and
                    // depends on the instance made by ScannerContext.
                    if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sender.send(
                            new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }
                }
            }
        });
    }

    /**
     * Reports a version column by its JDBC type: TIMESTAMP, INTEGER and BIGINT each have their own
     * event. Other SQL types, and version types that are not standard basic types, send nothing.
     */
    private void scanVersionProperty(VersionProperty versionProperty, ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();

                if (versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

                    int sqlType = sqlTypeDescriptor.getSqlType();
                    if (Types.TIMESTAMP == sqlType) {
                        sender.send(new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName()));
                    } else if (Types.INTEGER == sqlType) {
                        sender.send(new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                    } else if (Types.BIGINT == sqlType) {
                        sender.send(new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                    }
                }
            }
        });
    }

    /**
     * Any element type that is not an entity reference, such as a basic value or an embeddable,
     * counts as an element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags, indexed lists and identifier bags all count as list-shaped, so a Collection-typed bag
     * is treated as a list too.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();

        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();

        return collectionType instanceof ArrayType;
    }

    /**
     * Classifies a to-one association. A logical one-to-one mapped as many-to-one is without
     * MapsId unless the source identifier comes from a ForeignGenerator. If that generator's
     * property matches the association, or the association references the primary key, it is with
     * MapsId; otherwise it counts as MANY_TO_ONE. Example: Detail.post whose identifier uses a
     * ForeignGenerator on property post gives ONE_TO_ONE_WITH_MAPS_ID, and an identity generator
     * gives ONE_TO_ONE_WITHOUT_MAPS_ID.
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

                if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                        manyToOneType.isReferenceToPrimaryKey()) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }

            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            // For a true one-to-one type, the JPA annotation on the field or getter decides the
            // result. An empty mappedBy is treated as the MapsId side and a set mappedBy as the
            // parent side. No annotation, for example a mapping not made with annotations, gives
            // NOT_AVAILABLE.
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
                    return oneToOneAnnotation.mappedBy().isEmpty() ?
                            ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID :
                            ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                } else {
                    return ToOneAssociationType.NOT_AVAILABLE;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * True for a one-to-many that owns the relation (not inverse) and has a null or empty mappedBy
     * property.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {

        return collectionPersister.isOneToMany() &&
                !collectionPersister.isInverse() &&
                StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * Only collection associations are considered. A batch size above zero, such as 10, returns
     * true, while 0 or a non-collection joinable returns false.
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
     * Follows the same path as usesBatchFetch, but asks whether the collection persister is
     * subselect-loadable.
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

    /**
     * Without mappedBy the collection is MANY_TO_MANY at once. Otherwise the element entity's
     * collections are searched for one whose mappedBy names this attribute, and when both sides
     * use the same table the result is MANY_TO_MANY. Failing that, a OneToMany annotation on the
     * member gives UNIDIRECTIONAL_ONE_TO_MANY and a ManyToMany annotation gives MANY_TO_MANY. No
     * annotation at all also falls back to MANY_TO_MANY.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {

        String mappedByProperty = collectionPersister.getMappedByProperty();

        if (mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        } else {
            // The cast requires the collection persister to be a BasicCollectionPersister, which
            // is the type that exposes the element persister used here.
            EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
            EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

            for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
                if (otherSideAttribute.getType().isCollectionType()) {
                    // The cast requires every collection-typed attribute of the other entity to be
                    // an AssociationAttributeDefinition.
                    AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition) otherSideAttribute;
                    CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();

                    if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {

                        String tableName = ((EntityBasedAssociationAttribute) entityAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                        String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();

                        if (tableName.equals(otherSideTableName)) {
                            return ManyToManyAssociationType.MANY_TO_MANY;
                        }
                    }
                }
            }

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
        }

        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Looks up the attribute's index by name in its owning entity's metamodel and returns the
     * getter's member. That member is a Field for field access or a Method for property access,
     * and the annotation checks depend on this.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());

        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Each flag is true when ReflectionUtils finds no method on thisEntityClass that starts with
     * the prefix and matches thatEntityClass. The result is valid only when both add and remove
     * methods exist.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Returns true only when a default instance exists, a field named like the attribute is found,
     * and that field reads as null. Example: comments declared without an initializer gives true,
     * and comments = new ArrayList<>() gives false. A missing instance or field gives false.
     */
    private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        Object entity = scannerContext.entity;

        if (entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());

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
     * Results of getManyToManyAssociationType, used to tell a real many-to-many from a one-to-many
     * that is persisted through a join table.
     */
    private  enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Results of getToOneAssociationType. NOT_AVAILABLE covers collections, unannotated
     * one-to-ones and any other association type.
     */
    private  enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Holds whether the add and remove synchronization methods are missing on one class. Both
     * flags are passed unchanged into BidirectionalSynchronizationEvent.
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
     * Per-entity state shared by all checks of one entity. The association counters make it
     * stateful, so a context is never reused across entities.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final Object entity;

        /**
         * Starts with both counters at zero for every new context.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();

            // Null when the class cannot be instantiated, and in that case
            // isCollectionNullByDefault always returns false for this entity.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counts the associations that postScanEntity reports for foreign-key locking: each
         * many-to-one and each one-to-one without MapsId.
         */
        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either counter is positive. Example: counts 0 and 1 give true, and
             * counts 0 and 0 give false.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }
}
