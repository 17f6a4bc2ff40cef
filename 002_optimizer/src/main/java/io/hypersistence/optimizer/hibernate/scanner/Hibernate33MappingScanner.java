/*
 * Scans every entity mapping of a Hibernate session factory and reports performance-related
 * findings by sending mapping events through the inherited sender. For each entity persister a
 * fresh ScannerContext is built, then inheritance, identifier generation, each attribute
 * (association or basic, plus the version attribute) and finally an SQL Server foreign-key check
 * are examined in that order. Each step is wrapped in an Action and handed to the inherited
 * executor, and Hibernate internals that have no public accessor are read by field name through
 * ReflectionUtils. The per-entity context carries association counters that attribute scanning
 * increments and postScanEntity reads after the attribute loop.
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
import java.lang.reflect.Method;
import java.sql.Types;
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
import org.hibernate.tuple.StandardProperty;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.EntityTuplizer;
import org.hibernate.type.ArrayType;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BagType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.CustomType;
import org.hibernate.type.EntityType;
import org.hibernate.type.IdentifierBagType;
import org.hibernate.type.ListType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.hibernate.usertype.UserType;

/**
 * Hibernate33MappingScanner - Detects issues in the Entity mappings which could affect
 * performance.
 */
public final class Hibernate33MappingScanner extends AbstractHibernate33Scanner {
    /**
     * Passes the configuration context to the base scanner, whose inherited members (executor,
     * sender, dialect, getSessionFactory) are used by every check below.
     */
    public Hibernate33MappingScanner(final ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // Runs the whole scan as one Action; each per-entity step called inside it submits its own
        // nested Action to the same executor.
        final Action action = new Action() {
            @Override
            public void execute() {
                for(final Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {
                    // A new context per entity means the association counters start at zero for
                    // every entity and never carry over from the previous one.
                    final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                    scanEntityInheritance(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // Position counter kept in step with getProperties; the attribute whose
                    // position equals the persister's version index is also scanned as the
                    // version, e.g. index 2 makes the third attribute a version attribute, while
                    // an index that matches no position skips the version scan.
                    int i = 0;
                    for (final StandardProperty entityAttribute : scannerContext.entityMetamodel.getProperties()) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                        if(scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }
                        i++;
                    }

                    // Must stay after the attribute loop, because it reads the many-to-one and
                    // one-to-one counters that association scanning increments.
                    postScanEntity(scannerContext);
                }
            }
        };

        executor.execute(action);
    }

    @SuppressWarnings("unchecked")
    private Map<String, EntityPersister> getEntityPersisters() {
        return (Map<String, EntityPersister>) ReflectionUtils.getFieldValue(getSessionFactory(),
                "entityPersisters");
    }

    /**
     * Reports table-per-class hierarchies and string discriminators on single-table hierarchies;
     * persisters of any other class produce no event.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {

        final Action action = new Action() {
            @Override
            public void execute() {
                final EntityPersister entityPersister = scannerContext.entityPersister;

                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

                    // Only a union-subclass persister that spans several tables is reported, so a
                    // union-subclass entity mapped to one table sends nothing.
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(new TablePerClassInheritanceEvent(
                                scannerContext.entityClass
                        ));
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

                    // Only the root entity of a single-table hierarchy is checked, so the
                    // discriminator finding is sent once per hierarchy rather than once per
                    // subclass; for a root Animal with subclass Dog, only Animal is reported.
                    if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
                        Type discriminatorType = singleTableEntityPersister.getDiscriminatorType();

                        if (discriminatorType instanceof StringType) {
                            sender.send(new StringDiscriminatorTypeEvent(
                                    scannerContext.entityClass
                            ));
                        }
                    }
                }
            }
        };

        executor.execute(action);
    }

    /**
     * Fetches the generator and identifier property name from the persister and delegates to the
     * generator classification.
     */
    private void scanEntityIdentifier(final ScannerContext scannerContext) {
        final EntityPersister entityPersister = scannerContext.entityPersister;
        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
    }

    /**
     * Classifies the identifier generator through an else-if chain in which at most one branch
     * sends generator events, then checks separately whether the identifier getter returns a
     * primitive type.
     */
    private void scanBasicIdentifierGenerator(
            final IdentifierGenerator identifierGenerator,
            final String identifierPropertyName,
            final ScannerContext scannerContext) {

        final Action action = new Action() {

            @Override
            public void execute() {
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
                        // The flag passed to the identity event is true when the dialect could use
                        // sequences instead, as identity columns are assigned on insert.
                        final boolean outOfBatch = dialect.supportsSequences();
                        sender.send(new IdentityGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(),
                                outOfBatch
                        ));
                    } else {
                        sender.send(new PostInsertGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName()
                        ));
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // A sequence-style generator on a dialect without sequences is reported as a
                    // table generator with false, since no sequence alternative exists; the
                    // optimizer is still examined afterwards.
                    if(!dialect.supportsSequences()) {
                        sender.send(new TableGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                false
                        ));
                    }
                    // Sequence-style and enhanced table generators both carry an optimizer, and
                    // only a hi/lo optimizer yields a further event.
                    final Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // The enhanced table generator is always reported, with a flag telling whether
                    // the dialect supports sequences as an alternative.
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                    final Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator ||
                        identifierGenerator instanceof TableHiLoGenerator) {
                    // These hi/lo generators send both a table event and a hi/lo event; since this
                    // is an else-if chain, this test must stay ahead of the plain TableGenerator
                    // test for any generator that is an instance of both.
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                    sender.send(new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                } else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                }

                // The primitive-identifier check runs for every generator kind, after and
                // independent of the chain above.
                final EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
                // The POJO tuplizer keeps the identifier getter in a private idGetter field; it
                // may be null, in which case the check is skipped.
                final Getter identifierGetter = (Getter) ReflectionUtils.getFieldValue(entityTuplizer, "idGetter");
                if(identifierGetter != null) {
                    final Class identifierClass = identifierGetter.getReturnType();
                    // A primitive return type such as long sends the event, whereas a wrapper such
                    // as Long does not.
                    if(identifierClass.isPrimitive()) {
                        sender.send(new PrimitiveIdentifierEvent(
                                scannerContext.entityClass,
                                scannerContext.entityPersister.getIdentifierPropertyName(),
                                identifierClass
                        ));
                    }
                }
            }
        };

        executor.execute(action);
    }

    /**
     * Sends a hi/lo event only when the generator's optimizer is a HiLoOptimizer; a null or any
     * other optimizer sends nothing.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {

        final Action action = new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer) {
                    sender.send(new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                }
            }
        };

        executor.execute(action);
    }

    /**
     * Routes each attribute by its Hibernate type: association types (entity references and
     * collections) go to association scanning, everything else to basic scanning.
     */
    private void scanEntityAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        final Action action = new Action() {
            @Override
            public void execute() {
                final Type attributeType = entityAttribute.getType();

                if (attributeType instanceof AssociationType) {
                    scanEntityBasedAssociationAttribute(entityAttribute, scannerContext);
                } else {
                    scanEntityBasedBasicAttribute(entityAttribute, scannerContext);
                }
            }
        };

        executor.execute(action);
    }

    /**
     * Checks basic attributes for enum mappings and for eagerly loaded large-object columns.
     */
    private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {

        executor.execute(new Action() {
            @Override
            public void execute() {
                final Type attributeType = entityAttribute.getType();
                if(attributeType instanceof CustomType) {
                    final CustomType customType = (CustomType)attributeType;
                    // The wrapped UserType is held in a private userType field of CustomType and
                    // read by name.
                    final UserType userType = (UserType) ReflectionUtils.getFieldValue(customType, "userType");
                    // The enum type class is looked up by name, so when it cannot be loaded the
                    // result is null and the enum check is skipped.
                    final Class<?> enumTypeClass = ReflectionUtils.getClassOrNull("org.hibernate.type.EnumType");
                    if(enumTypeClass != null && enumTypeClass.isAssignableFrom(userType.getClass())) {
                        // The enum finding is sent only when the first SQL type code returned by
                        // the user type equals the literal 12; other codes send nothing.
                        final int[] sqlTypes = (int[]) ReflectionUtils.invokeMethod(userType, "sqlTypes");
                        if (12 == sqlTypes[0]) {
                            sender.send(new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                    }
                } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // Reached only for single-column LOB types that are not lazy; the updatable
                    // and dynamic-update flags go with the event so the consumer can tell whether
                    // the large value also takes part in updates.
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
        });
    }

    /**
     * Applies only when the dialect is SQLServerDialect or a subclass of it. An entity that has at
     * least one many-to-one or one-to-one-without-MapsId attribute and no dynamic update is
     * reported with both counts; for example two many-to-one attributes and zero one-to-one
     * attributes send counts 2 and 0.
     */
    private void postScanEntity(final ScannerContext scannerContext) {
        if(SQLServerDialect.class.isAssignableFrom(dialect.getClass())) {
            final boolean accumulateManyToOne = scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId();
            if(accumulateManyToOne && !scannerContext.entityMetamodel.isDynamicUpdate()) {
                sender.send(new SqlServerForeignKeyLockingEvent(
                        scannerContext.entityClass,
                        scannerContext.associationInfo.manyToOneCount,
                        scannerContext.associationInfo.oneToOneWithoutMapsIdCount
                ));
            }
        }
    }

    /**
     * True only when the type maps to exactly one column whose SQL type is one of the listed long,
     * binary or LOB codes; a type spanning two columns returns false without looking at its codes.
     */
    private boolean isLobType(final Type attributeType) {
        if(attributeType.getColumnSpan(getSessionFactory()) == 1) {
            final int sqlType = attributeType.sqlTypes(getSessionFactory())[0];

            if (Types.LONGNVARCHAR == sqlType || Types.LONGVARBINARY == sqlType || Types.LONGVARCHAR == sqlType ||
                    Types.VARBINARY == sqlType || Types.BLOB == sqlType ||
                    Types.CLOB == sqlType || Types.NCLOB == sqlType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Examines one association attribute for eager fetching, batch and subselect fetching, to-one
     * mapping style, and, for collections, collection-specific findings.
     */
    private void scanEntityBasedAssociationAttribute(
            final StandardProperty entityAttribute,
            final ScannerContext scannerContext) {

        final Action action = new Action() {
            @Override
            public void execute() {
                // FetchMode.JOIN alone marks the attribute as eager, and for collections that is
                // the only eager test.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                final Type associationType = entityAttribute.getType();

                if (!eagerFetching && associationType instanceof EntityType) {
                    final EntityType entityType = (EntityType) associationType;
                    // For entity references without join fetching, the private eager field of
                    // EntityType is read and replaces the default value.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
                    final Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());

                    if (joinable instanceof EntityPersister) {
                        final EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        // A target entity that is not lazy is loaded eagerly whatever the
                        // reference's own setting, so eagerness is forced to true.
                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                if (eagerFetching) {
                    sender.send(new EagerFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                if (usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(new BatchFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                if (usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(new SubSelectFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                // The to-one classification and the collection branch below are exclusive; a
                // to-one attribute classified as ONE_TO_ONE_WITH_MAPS_ID or NOT_AVAILABLE falls
                // into the collection test, which is false for a non-collection type, so it sends
                // nothing further.
                final ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute,
                        scannerContext.entityPersister);

                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                    // This counter and the many-to-one counter below feed the SQL Server check in
                    // postScanEntity once all attributes are scanned.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The parent side is reported unless the entity class is bytecode-instrumented
                    // and the private unwrapProxy flag is set; for example instrumented with
                    // unwrapProxy false sends the event with true and false.
                    final boolean enhancedForLazyLoading = FieldInterceptionHelper.isInstrumented(scannerContext.entityClass);
                    final boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sender.send(new OneToOneParentSideEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName(),
                                enhancedForLazyLoading,
                                lazyToOneNoProxy
                        ));
                    }
                } else if (entityAttribute.getType().isCollectionType()) {
                    // The collection persister is looked up by the role of the collection type, so
                    // every following collection check uses that persister.
                    final CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    final CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(
                            collectionType.getRole());

                    if (collectionPersister.isExtraLazy()) {
                        sender.send(new ExtraLazyCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));
                    }

                    // Element collections are those whose element type is not an entity type; a
                    // list or array element collection sends its specific event and then always
                    // the general element-collection event.
                    if (isElementCollection(collectionPersister)) {

                        if (isList(collectionPersister)) {
                            sender.send(new ElementCollectionListEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        } else if (isArray(collectionPersister)) {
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

                        // An element of many-to-one type means an entity collection; it is
                        // classified as a one-to-many with join column, a join-table association,
                        // or an inverse one-to-many.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(new UnidirectionalOneToManyEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        } else if (collectionPersister.isManyToMany()) {
                            // Only non-inverse join tables need annotation inspection, as
                            // getManyToManyAssociationType returns MANY_TO_MANY for inverse
                            // persisters without looking.
                            final ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
                                    entityAttribute, collectionPersister);

                            if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {

                                // Only a bag-typed many-to-many is reported here; a set or indexed
                                // list is not.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sender.send(new ManyToManyListEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    ));
                                }

                                // Reports a many-to-many whose cascade style cascades delete.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sender.send(new ManyToManyCascadeRemoveEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    ));
                                }

                                // Synchronization methods are checked only on the inverse, mutable
                                // side of a many-to-many.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {

                                    final Class parentEntityClass = scannerContext.entityClass;
                                    final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    // The child class is checked first and the parent second; the
                                    // event is sent only when both checks fail and carries the
                                    // parent's missing-method flags. For Post holding Tag, Tag is
                                    // checked for methods relating to Post, then Post for methods
                                    // relating to Tag.
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                                        if (!bidirectionalSynchronizationMethodStatus.isValid()) {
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
                                sender.send(new UnidirectionalOneToManyJoinTableEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                ));
                            }
                        } else if (collectionPersister.isMutable()) {
                            // An entity collection that is neither a one-to-many with join column
                            // nor a many-to-many is an inverse one-to-many; if it is mutable, only
                            // the parent class is checked for add and remove methods.
                            final Class parentEntityClass = scannerContext.entityClass;
                            final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                            final BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                    getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                            if (!bidirectionalSynchronizationMethodStatus.isValid()) {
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

                    // Runs for every collection attribute, whichever branch above was taken.
                    if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sender.send(new NullCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));
                    }
                }
            }
        };

        executor.execute(action);
    }

    /**
     * Reports the SQL type of a single-column version attribute: TIMESTAMP, INTEGER and BIGINT
     * each send their own event; any other code or a multi-column type sends nothing.
     */
    private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {

        executor.execute(new Action() {
            @Override
            public void execute() {
                final Type versionType = versionProperty.getType();
                if(versionType.getColumnSpan(getSessionFactory()) == 1) {
                    final int sqlType = versionType.sqlTypes(getSessionFactory())[0];
                    if(Types.TIMESTAMP == sqlType) {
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
     * Any collection whose element type is not an EntityType counts as an element collection,
     * including basic and embeddable elements.
     */
    private boolean isElementCollection(final CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags, lists and identifier bags all count as list-like collections.
     */
    private boolean isList(final CollectionPersister collectionPersister) {
        final CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(final CollectionPersister collectionPersister) {
        final CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof ArrayType;
    }

    /**
     * Classifies a to-one attribute; any association type other than ManyToOneType or OneToOneType
     * yields NOT_AVAILABLE.
     */
    private ToOneAssociationType getToOneAssociationType(final StandardProperty entityAttribute,
                                                         final EntityPersister entityPersister) {
        final AssociationType associationType = (AssociationType) entityAttribute.getType();

        if (associationType instanceof ManyToOneType) {
            final ManyToOneType manyToOneType = (ManyToOneType) associationType;

            // A many-to-one type flagged as logically one-to-one is split by whether it references
            // the target's primary key.
            if (manyToOneType.isOneToOne()) {
                if (manyToOneType.isReferenceToPrimaryKey()) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
                return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
            } else {
                return ToOneAssociationType.MANY_TO_ONE;
            }
        } else if (associationType instanceof OneToOneType) {
            final OneToOneType oneToOneType = (OneToOneType) associationType;

            // For a OneToOneType the JPA annotation is looked up first on a field named like the
            // attribute and then on a no-argument method with exactly that name.
            if(oneToOneType.isOneToOne()) {
                final Class ownerEntityClass = entityPersister.getMappedClass(EntityMode.POJO);
                final Field entityAttributeField = ReflectionUtils.getFieldOrNull(ownerEntityClass,
                        entityAttribute.getName());

                OneToOne oneToOneAnnotation = null;

                if (entityAttributeField != null) {
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                }

                if (oneToOneAnnotation == null) {
                    final Method entityAttributeMethod = ReflectionUtils.getMethodOrNull(ownerEntityClass,
                            entityAttribute.getName(), new Class[0]);

                    if (entityAttributeMethod != null) {
                        oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                    }
                }

                if (oneToOneAnnotation != null) {
                    // A non-empty mappedBy marks the parent side; an annotation with empty
                    // mappedBy is treated as WITH_MAPS_ID, and no annotation on either member
                    // gives NOT_AVAILABLE.
                    return !oneToOneAnnotation.mappedBy().isEmpty() ? ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE
                            : ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * A one-to-many that owns its foreign key, i.e. is not inverse, is the unidirectional
     * join-column form.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(final CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
    }

    /**
     * True only for a collection whose persister is an AbstractCollectionPersister with a batch
     * size above 1; a batch size of 1 returns false, 10 returns true.
     */
    private boolean usesBatchFetch(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        final AssociationType associationType = (AssociationType) entityAttribute.getType();

        if (associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // The batch size is a private field of AbstractCollectionPersister and is read by
                // name.
                final int batchSize = (int) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
                if (batchSize > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only for a collection whose persister is an AbstractCollectionPersister reporting
     * itself as subselect-loadable; entity references return false.
     */
    private boolean usesSubSelectFetch(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        final AssociationType associationType = (AssociationType) entityAttribute.getType();

        if (associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                final boolean subselectLoadable = collectionPersister.isSubselectLoadable();
                if (subselectLoadable) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether a join-table collection of entities is a true many-to-many or a
     * unidirectional one-to-many mapped through a join table.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
            final StandardProperty entityAttribute, final CollectionPersister collectionPersister) {

        // The inverse side is always treated as a many-to-many without inspecting annotations.
        if(collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The field annotation is checked before the same-named no-argument method, so a field
        // annotation wins when both are present.
        final Class ownerEntityClass = collectionPersister.getOwnerEntityPersister().getMappedClass(EntityMode.POJO);
        final Field entityAttributeField = ReflectionUtils.getFieldOrNull(ownerEntityClass, entityAttribute.getName());

        if(entityAttributeField != null) {
            if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        final Method entityAttributeMethod = ReflectionUtils.getMethodOrNull(ownerEntityClass,
                entityAttribute.getName(), new Class[0]);

        if (entityAttributeMethod != null) {
            if (entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        // With neither annotation found on the field or the method, the collection is assumed to
        // be a many-to-many.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Builds the status from two lookups on thisEntityClass, one for methods starting with add and
     * one for remove, each selected by ReflectionUtils against thatEntityClass; an empty result
     * marks that method as missing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            final Class thisEntityClass, final Class thatEntityClass) {

        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Returns true only when an instance was created for the context, a field named like the
     * attribute exists, and its value on that freshly created instance is null; with no instance
     * or no such field it returns false.
     */
    private boolean isCollectionNullByDefault(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        final Object entity = scannerContext.entity;

        if(entity != null) {
            final Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());

            if (attributeField != null) {
                // The value comes from the instance built by the no-argument instantiation in
                // ScannerContext, so it reflects the field's initializer or constructor
                // assignment.
                final Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);

                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records which of the add and remove synchronization methods were not found for one direction
     * of a bidirectional association.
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
         * Valid only when both methods exist; add present and remove missing gives false.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * To-one categories produced by getToOneAssociationType; NOT_AVAILABLE covers anything the
     * classification cannot place.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Outcomes of getManyToManyAssociationType, deciding between the many-to-many checks and the
     * join-table one-to-many event.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Per-entity state shared by all the checks of one entity; the persister, metamodel, mapped
     * class and sample instance are fixed at construction.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final Object entity;
        /**
         * Counters start at zero for each context and are incremented only by association
         * scanning.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(final EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = this.entityPersister.getMappedClass(EntityMode.POJO);
            // A sample instance used only by the null-collection check; when it is null that check
            // reports nothing.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Tallies of to-one associations for the current entity, read by postScanEntity.
         */
        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True when either counter is above zero, e.g. one many-to-one and no one-to-one gives
             * true.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Returns a fixed integer constant for this scanner.
     */
    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
