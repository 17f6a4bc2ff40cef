/*
 * Walks every entity persister registered in a Hibernate 3.3 session factory and reads its mapping
 * metadata, emitting optimizer events about inheritance, identifier generation, basic columns,
 * associations, version columns and SQL Server foreign key locking. scan() builds one
 * ScannerContext per persister and runs the inheritance, identifier, per-attribute and version
 * checks in that order, then postScanEntity. Each check wraps its work in an Action handed to the
 * inherited executor, and every event goes out through sendEvent to the inherited sender. The
 * context carries the persister, its metamodel, the mapped class, a default-constructed instance
 * and association counters that the attribute checks increment and postScanEntity later reads.
 * Much of the metadata is pulled from private Hibernate fields by name through ReflectionUtils.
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
 * {@code Hibernate33MappingScanner}
 * <p/>
 * The Hibernate session factory meta-model scanner.
 */
public final class Hibernate33MappingScanner extends AbstractHibernate33Scanner {

    /**
     * Value reported by getSignature.
     */
    private static final int SIGNATURE = -173352958;

    /**
     * The superclass keeps the context; the executor, sender, dialect and getSessionFactory used
     * throughout this class are all inherited from it.
     */
    public Hibernate33MappingScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final int getSignature() {
        return SIGNATURE;
    }

    @Override
    public final void scan() {
        // The whole scan runs as one Action, so the executor governs how it runs, and each nested
        // check is submitted through the same executor.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Entity order follows the iteration order of the persister map; the keys are not
                // used, since each persister carries its own entity name.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {
                    // A fresh context per entity means the association counters and the sample
                    // instance never carry over from one entity to the next.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                    scanEntityInheritance(scannerContext);

                    scanEntityIdentifier(scannerContext);

                    // The properties array excludes the identifier, so the identifier is handled
                    // separately by scanEntityIdentifier just above.
                    StandardProperty entityAttributes[] = scannerContext.entityMetamodel.getProperties();
                    // Tracks the array position, because the persister reports its version
                    // property as an index into this same array rather than as an object.
                    int i = 0;
                    for (StandardProperty entityAttribute : entityAttributes) {

                        scanEntityAttribute(entityAttribute, scannerContext);

                        // Example: if the version attribute is the third property,
                        // getVersionProperty returns 2, so scanVersionProperty runs only on that
                        // pass, after the ordinary attribute checks for it; an unversioned entity
                        // reports an index that matches no position, so the version check never
                        // runs.
                        if (scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }

                        i++;
                    }

                    // Runs directly rather than through the executor and reads counters that the
                    // attribute actions increment, so it relies on those actions having already
                    // run.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * The session factory does not expose its persisters as a map here, so the private field is
     * read reflectively; the unchecked cast assumes entity-name keys and EntityPersister values.
     */
    private Map<String, EntityPersister> getEntityPersisters() {
        return (Map<String, EntityPersister>) ReflectionUtils.getFieldValue(getSessionFactory(), "entityPersisters");
    }

    /**
     * Flags table-per-class hierarchies and string discriminators. Persisters of any other kind,
     * such as joined-subclass ones, produce no event.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                // A union-subclass persister backs the table-per-class strategy, where polymorphic
                // queries need a UNION across the subclass tables.
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    // Only reported when the hierarchy actually spans more than one table, so a
                    // lone entity mapped this way raises nothing.
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sendEvent(scannerContext,
                                new TablePerClassInheritanceEvent(scannerContext.entityClass)
                        );
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    // Single-table persisters serve the root and every subclass of a hierarchy, so
                    // the root-name check keeps the discriminator event to once per hierarchy
                    // instead of once per subclass.
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Example: for a root Post with subclasses Announcement and Poll, only the
                    // Post persister passes the name comparison, and only if its discriminator
                    // column maps to StringType.
                    if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
                            singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
                        sendEvent(scannerContext,
                                new StringDiscriminatorTypeEvent(scannerContext.entityClass)
                        );
                    }
                }
            }
        });
    }

    /**
     * Reads the generator and property name up front and delegates, so the generator checks
     * receive them as final values they can capture.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();
        // Every entity reaches this call, including those whose generator matches none of the
        // branches below.
        scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);

    }

    /**
     * Classifies the identifier generator through an ordered instanceof chain, then checks
     * separately whether the identifier type is primitive. The branch order matters because
     * Hibernate generator classes extend one another; a more specific type has to be tested before
     * a type it inherits from.
     */
    private void scanBasicIdentifierGenerator(
            final IdentifierGenerator identifierGenerator,
            final String identifierPropertyName,
            final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators get the identifier only after the INSERT runs.
                // IdentityGenerator is tested inside this branch because it is one of them; every
                // other post-insert generator gets the generic event.
                if(identifierGenerator instanceof AbstractPostInsertGenerator) {
                    // The event records whether the dialect supports sequences, so a consumer can
                    // tell whether a sequence would have been available instead.
                    if(identifierGenerator instanceof IdentityGenerator) {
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
                        // Reports the concrete generator class name, since no more specific event
                        // exists for it.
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
                    // A sequence-style generator falls back to a table when the dialect has no
                    // sequences, so only that case is reported as a table generator, with the
                    // sequence-support flag fixed to false.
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
                    // The optimizer check runs whether or not a table event was sent, because a
                    // sequence-backed generator can still use the hi/lo optimizer.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // The enhanced table generator is always reported, together with whether the
                    // dialect could have used sequences.
                    sendEvent(
                            scannerContext,
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );
                    // Like the sequence-style branch, this one hands its optimizer to the hi/lo
                    // check.
                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (
                    identifierGenerator instanceof MultipleHiLoPerTableGenerator ||
                    identifierGenerator instanceof TableHiLoGenerator
                ) {
                    // These legacy hi/lo generators use both a table and the hi/lo algorithm, so
                    // both events are sent. TableHiLoGenerator is tested here before the legacy
                    // TableGenerator it extends; otherwise it would fall into the next branch and
                    // lose its hi/lo event.
                    sendEvent(
                        scannerContext,
                        new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                        )
                    );
                    // Unlike the other events in this method, this one takes the property name
                    // straight from the persister rather than from the captured parameter; both
                    // come from the same getIdentifierPropertyName call.
                    sendEvent(
                        scannerContext,
                        new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                        )
                    );
                } else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    // The legacy org.hibernate.id.TableGenerator is named in full because the
                    // enhanced TableGenerator is the one imported. It reaches this branch only
                    // when it is not one of the hi/lo subclasses above.
                    sendEvent(
                            scannerContext,
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );
                }

                // The POJO tuplizer holds the getter that reads the identifier from an entity
                // instance, and its return type is the declared Java type of the identifier.
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
                // The getter is read from a private field by name, so a change to that field name
                // in Hibernate would break this lookup.
                Getter identifierGetter = (Getter) ReflectionUtils.getFieldValue(entityTuplizer, "idGetter");
                // A null getter means there is no single identifier accessor to inspect, so the
                // primitive check is skipped.
                if (identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();
                    // Example: an identifier declared as long returns long.class, which is
                    // primitive, while Long is not and raises nothing.
                    if (identifierClass.isPrimitive()) {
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
     * Reports only the legacy hi/lo optimizer; other optimizers, and a null optimizer, fail the
     * instanceof test and send nothing.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if(identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer) {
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
     * Sends each attribute down exactly one of two paths, based on its Hibernate type.
     */
    private void scanEntityAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                // Entity references and collections are both AssociationType; everything else,
                // components included, takes the basic-attribute path.
                if (attributeType instanceof AssociationType) {
                    scanEntityBasedAssociationAttribute(entityAttribute, scannerContext);
                } else {
                    scanEntityBasedBasicAttribute(entityAttribute, scannerContext);
                }
            }
        });
    }

    /**
     * Looks for enums stored as strings and for eagerly loaded large-object columns. A custom type
     * is only checked for the enum case, so it never reaches the large-object test.
     */
    private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();

                // Hibernate wraps user-defined types in a CustomType, which is where an enum
                // mapping appears.
                if (attributeType instanceof CustomType) {
                    CustomType customType = (CustomType) attributeType;
                    // The wrapped UserType is held in a private field, so it is read by name.
                    UserType userType = (UserType) ReflectionUtils.getFieldValue(customType, "userType");

                    // The enum type is looked up by class name; a null result means it is absent
                    // from the classpath, and the enum check is skipped.
                    Class enumTypeClass = ReflectionUtils.getClassOrNull("org.hibernate.type.EnumType");
                    if (enumTypeClass != null && enumTypeClass.isAssignableFrom(userType.getClass())) {
                        // sqlTypes is called reflectively and assumed to return at least one
                        // entry; its first entry is the column's JDBC type.
                        final int[] sqlTypes = (int[]) ReflectionUtils.invokeMethod(userType, "sqlTypes");
                        // A VARCHAR column means the enum is persisted as text rather than as an
                        // ordinal number.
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
                } else if (
                        isLobType(attributeType) &&
                                !entityAttribute.isLazy()
                ) {
                    // Both flags go into the event, since whether the column is updatable and
                    // whether the entity uses dynamic updates decide if the large value is written
                    // back on every update.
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
        });
    }

    /**
     * Sends the SQL Server foreign-key locking event only when all three conditions hold; it needs
     * the counters built up by the association checks for the same context.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // isAssignableFrom also matches subclasses of SQLServerDialect, so dialects derived from
        // it are treated the same way.
        if (SQLServerDialect.class.isAssignableFrom(dialect.getClass()) &&
                scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
                !scannerContext.entityMetamodel.isDynamicUpdate()) {
            // Example: an entity with two @ManyToOne references and one one-to-one without a
            // shared key passes counts 2 and 1.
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

    /**
     * Checks whether an attribute type is a single large-object column; a type spanning zero or
     * several columns returns false without reading its SQL types.
     */
    private boolean isLobType(Type attributeType) {
        // The session factory is passed so the type can resolve its column layout for the
        // configured dialect.
        if (attributeType.getColumnSpan(getSessionFactory()) == 1) {
            int sqlType = attributeType.sqlTypes(getSessionFactory())[0];
            // The accepted set is the long text and binary types, VARBINARY and the BLOB, CLOB and
            // NCLOB locator types; any other JDBC type returns false.
            if (sqlType == Types.LONGNVARCHAR || sqlType == Types.LONGVARBINARY || sqlType == Types.LONGVARCHAR ||
                    sqlType == Types.VARBINARY || sqlType == Types.BLOB || sqlType == Types.CLOB || sqlType == Types.NCLOB) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers every association attribute: fetch strategy, then to-one classification or, for
     * collections, collection shape and bidirectional helper methods, and finally null default
     * values.
     */
    private void scanEntityBasedAssociationAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode is eager by itself; for entity references the remaining
                // signals are checked only when it is not already JOIN.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                Type associationType = entityAttribute.getType();
                // Collections do not enter this block, so for them only the fetch mode decides
                // eagerness.
                if (!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // The eager flag of an entity type is private, so it is read by name; a false
                    // value can still be overridden below.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

                    // Resolves the persister of the referenced entity to see whether that entity
                    // can be proxied.
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if (joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        // When the target entity is not lazy, Hibernate cannot hand out a proxy,
                        // so the reference loads eagerly whatever the association itself says.
                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                // The eager event is independent of the checks that follow, so one attribute can
                // raise several events.
                if (eagerFetching) {
                    sendEvent(
                            scannerContext,
                            new EagerFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // Batch and subselect fetching apply only to collections; for to-one attributes
                // both helpers return false.
                if (usesBatchFetch(entityAttribute, scannerContext)) {
                    sendEvent(
                            scannerContext,
                            new BatchFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // Sent separately from batch fetching, so a collection with both settings raises
                // both events.
                if (usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sendEvent(
                            scannerContext,
                            new SubSelectFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // Collections classify as NOT_AVAILABLE, and so do one-to-one references with no
                // readable @OneToOne annotation. One-to-ones that share a key also match no branch
                // here, so they raise nothing.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute, scannerContext.entityPersister);
                // A one-to-one backed by a foreign key column is flagged and also counted for the
                // SQL Server check in postScanEntity.
                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sendEvent(
                            scannerContext,
                            new OneToOneWithoutMapsIdEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                    // Counters are not reset between attributes, so after the loop they hold
                    // totals for the whole entity.
                    ++scannerContext.associationInfo.oneToOneWithoutMapsIdCount;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    // Plain many-to-one references raise no event of their own here; they only
                    // feed the SQL Server locking count.
                    ++scannerContext.associationInfo.manyToOneCount;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // Tells whether the entity class has been bytecode-instrumented for lazy
                    // loading, which a non-owning one-to-one needs in order to load lazily.
                    boolean enhancedForLazyLoading = FieldInterceptionHelper.isInstrumented(scannerContext.entityClass);
                    // The private unwrapProxy flag is set when the association is marked to load
                    // lazily without a proxy.
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");
                    // The event is skipped only when both are true. Example: instrumented but
                    // without the no-proxy flag still sends the event, carrying true and false.
                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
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

                    // The cast holds because the enclosing condition has just confirmed a
                    // collection type.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();

                    // The collection role identifies the persister that holds this collection's
                    // runtime mapping details.
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(
                            collectionType.getRole()
                    );

                    // Extra-lazy collections are reported regardless of which collection kind they
                    // are.
                    if (collectionPersister.isExtraLazy()) {
                        sendEvent(
                                scannerContext,
                                new ExtraLazyCollectionEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                )
                        );
                    }

                    // Any collection whose elements are not entities is treated as an element
                    // collection: basic values and embeddables alike.
                    if (isElementCollection(collectionPersister)) {

                        // Bags and id-bags count as lists here along with indexed lists, so all
                        // three raise the list event.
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
                        // Sent for every element collection, on top of any list or array event
                        // above.
                        sendEvent(
                                scannerContext,
                                new ElementCollectionEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                )
                        );
                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        // An owning one-to-many, meaning it is not mapped by the other side, is
                        // reported as unidirectional with a join column.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sendEvent(
                                    scannerContext,
                                    new UnidirectionalOneToManyEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        } else if (collectionPersister.isManyToMany()) {
                            // Hibernate maps both @ManyToMany and join-table @OneToMany through a
                            // many-to-many persister, so the annotations decide which one this is.
                            ManyToManyAssociationType manyToManyAssociationType =
                                    getManyToManyAssociationType(entityAttribute, collectionPersister);
                            if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A bag has no index or uniqueness, which is the case the list
                                // event concerns.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sendEvent(
                                            scannerContext,
                                            new ManyToManyListEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }
                                // Checks whether the attribute's cascade style propagates delete
                                // operations to the associated entities.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sendEvent(
                                            scannerContext,
                                            new ManyToManyCascadeRemoveEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }

                                // Helper methods are only expected on the inverse side of a
                                // collection that can change.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    // The element type's returned class is the entity on the other
                                    // side of the association.
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                    // The other entity is checked first for add and remove methods
                                    // that take this entity; only if it lacks them is this entity
                                    // checked for methods that take the other one.
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {

                                        // The event reports the missing-method flags from this
                                        // second check, the one made on the owning entity.
                                        bidirectionalSynchronizationMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                        if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            // Sent only when neither entity has both helper
                                            // methods.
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
                            } else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                // An owning @OneToMany stored through a join table is reported
                                // separately from a true many-to-many.
                                sendEvent(
                                        scannerContext,
                                        new UnidirectionalOneToManyJoinTableEvent(
                                                scannerContext.entityClass,
                                                entityAttribute.getName()
                                        )
                                );
                            }
                        }
                        else if (collectionPersister.isMutable()) {
                            // Reached for one-to-many collections mapped by the other side, since
                            // owning ones were caught above; the helpers are expected on this
                            // entity and must take the child type.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                            // Example: a Post with an inverse comments collection needs methods
                            // whose names start with add and remove and that match Comment; if
                            // only addComment exists, the event reports the remove method as
                            // missing.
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
                    // Runs for every collection attribute, whatever its kind.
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
     * Classifies a single-column version attribute by its JDBC type; any other type, or a
     * multi-column version, raises nothing.
     */
    private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                // Only a one-column version is inspected, so reading the first SQL type is enough.
                if (versionType.getColumnSpan(getSessionFactory()) == 1) {
                    int sqlType = versionType.sqlTypes(getSessionFactory())[0];
                    // Exactly one of the three events can fire, chosen by the column type: a
                    // timestamp, a 32-bit integer or a 64-bit integer version.
                    if (Types.TIMESTAMP == sqlType) {
                        sendEvent(
                                scannerContext,
                                new TimestampVersionEvent(
                                        scannerContext.entityClass,
                                        versionProperty.getName()
                                )
                        );
                    } else if (Types.INTEGER == sqlType) {
                        sendEvent(
                                scannerContext,
                                new IntegerVersionColumnSizeEvent(
                                        scannerContext.entityClass,
                                        versionProperty.getName()
                                )
                        );
                    } else if (Types.BIGINT == sqlType) {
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
     * Any element that is not an entity, basic values and components alike, counts as an element
     * collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags and id-bags have no index column but are grouped with indexed lists because all three
     * are list-like.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    /**
     * Covers arrays of any element type, primitive arrays included.
     */
    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Sorts a to-one attribute into the enum's categories; any other association type, collections
     * included, yields NOT_AVAILABLE.
     */
    private ToOneAssociationType getToOneAssociationType(StandardProperty entityAttribute, EntityPersister entityPersister) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        // Hibernate also represents a one-to-one backed by a foreign key column as a
        // ManyToOneType, which is why isOneToOne is checked here.
        if (associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if (manyToOneType.isOneToOne()) {
                // A reference that targets the primary key shares the key rather than using a
                // separate foreign key column.
                if (manyToOneType.isReferenceToPrimaryKey()) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
                return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
            } else {
                return ToOneAssociationType.MANY_TO_ONE;
            }
        } else if (associationType instanceof OneToOneType) {
            // OneToOneType covers one-to-one associations without a foreign key column of their
            // own, so the JPA annotation is needed to tell the two sides apart.
            OneToOneType oneToOneType = (OneToOneType) associationType;
            if (oneToOneType.isOneToOne()) {
                // The owner class comes from the persister, so this annotation lookup depends on
                // the POJO entity mode.
                Class ownerEntityClass = (Class) entityPersister.getMappedClass(EntityMode.POJO);
                // The field is looked up by the attribute name first; a null result means no such
                // field exists.
                Field entityAttributeField = ReflectionUtils.getFieldOrNull(ownerEntityClass, entityAttribute.getName());
                OneToOne oneToOneAnnotation = null;

                if (entityAttributeField != null) {
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                }

                // When the field is missing or has no annotation, a method looked up by the same
                // attribute name is tried instead.
                if (oneToOneAnnotation == null) {
                    Method entityAttributeMethod = ReflectionUtils.getMethodOrNull(ownerEntityClass, entityAttribute.getName());
                    if (entityAttributeMethod != null) {
                        oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                    }
                }
                if (oneToOneAnnotation != null) {
                    // An empty mappedBy marks the owning side, treated as sharing the key; a
                    // non-empty one marks the parent side that another entity maps.
                    return oneToOneAnnotation.mappedBy().isEmpty() ?
                            ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID : ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                }
            }
        }
        // Reached for collections, for other association types, and when no @OneToOne annotation
        // was found on either the field or the method.
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * Owning one-to-many collections use a foreign key column in the child table rather than a
     * join table.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return (collectionPersister.isOneToMany() && !collectionPersister.isInverse());
    }

    /**
     * Returns true when the collection persister has a batch size above one; to-one associations
     * always return false.
     */
    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if (associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                    // Batch size is a private field of the persister and is read by name; the cast
                    // assumes it is stored as an int.
                    int batchSize = (Integer) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
                    // A batch size of one loads one collection per query, so it does not count as
                    // batch fetching.
                    if (batchSize > 1) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Returns true only for collections whose persister loads them by subselect.
     */
    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if (associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                    // A subselect-loadable collection is initialised for all owners loaded by the
                    // earlier query in one extra query.
                    if(collectionPersister.isSubselectLoadable()) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Decides whether a join-table collection is a true many-to-many or a join-table one-to-many.
     * The inverse side returns early; otherwise annotations on the field and then the method
     * decide, defaulting to MANY_TO_MANY.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(StandardProperty entityAttribute, CollectionPersister collectionPersister) {
        // Only a @ManyToMany can be mapped by the other side through a join table, so an inverse
        // collection needs no annotation lookup.
        if (collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }
        // The owner class comes from the collection's owning persister, which is the entity
        // declaring the attribute.
        Class ownerEntityClass = (Class) collectionPersister.getOwnerEntityPersister().getMappedClass(EntityMode.POJO);
        Field entityAttributeField = ReflectionUtils.getFieldOrNull(ownerEntityClass, entityAttribute.getName());
        if (entityAttributeField != null) {
            // On a field, @OneToMany is tested before @ManyToMany; a field that has neither falls
            // through to the method lookup.
            if (entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        // Accessor-annotated mappings keep their annotations on the method rather than the field.
        Method entityAttributeMethod = ReflectionUtils.getMethodOrNull(ownerEntityClass, entityAttribute.getName());
        if (entityAttributeMethod != null) {
            if (entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if (entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }
        //If not found it, simply ignore this since we're not sure this is a @ManyToMany association
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Each flag is true when no method on the first class starts with the prefix and matches the
     * second class, so true means missing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Returns true only when a sample instance exists, a field named after the attribute exists,
     * and that field is null right after construction.
     */
    private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
        // The instance is created once per entity when the context is built and is null when the
        // class could not be instantiated, which skips the check.
        Object entity = scannerContext.entity;
        if (entity != null) {
            // Property-access mappings with no field of the same name return false.
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if (attributeField != null) {
                // Example: a field declared as private List<Comment> comments with no initialiser
                // reads null and returns true, while one initialised to new ArrayList<>() returns
                // false.
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Immutable result of the helper-method lookup; both flags mean missing, not present.
     */
    private static final class BidirectionalSynchronizationMethodStatus {
        /**
         * True when no method starting with add was found for the other entity.
         */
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
         * Both methods must be present. Example: add present and remove missing gives false, and
         * removeMethodMissing is true.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * The two meanings a join-table collection can have.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * NOT_AVAILABLE covers collections and any one-to-one whose annotations could not be read.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Per-entity state shared by every check for one persister; everything except the counters is
     * fixed at construction.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * A default-constructed sample instance used only to read a collection field's initial
         * value; null when instantiation fails.
         */
        private final Object entity;
        /**
         * Mutable counters filled in by the association checks and read by postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = (Class) this.entityPersister.getMappedClass(EntityMode.POJO);
            // Instantiation happens once per entity, even for entities with no collections.
            this.entity = ReflectionUtils.newInstanceOrNull(this.entityClass);
        }

        /**
         * Counts how many to-one references use a foreign key column; the outer class updates the
         * private fields directly.
         */
        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either count is positive, which is the condition for the SQL Server
             * locking event.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Every event passes through here, so any adjustment made before sending applies to all of
     * them.
     */
    private void sendEvent(ScannerContext scannerContext, Event event) {
        if (event instanceof EntityMappingEvent) {
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
            // When the mapped class is Map, the class alone does not say which entity the event
            // concerns, so the persister's entity name is written into the event's entityName
            // field reflectively.
            if (entityMappingEvent.getEntityClass() == Map.class) {
                ReflectionUtils.setFieldValue(
                        entityMappingEvent,
                        "entityName",
                        scannerContext.entityPersister.getEntityName()
                );
            }
        }
        // Sends the event whether or not it was adjusted above.
        sender.send(event);
    }
}
