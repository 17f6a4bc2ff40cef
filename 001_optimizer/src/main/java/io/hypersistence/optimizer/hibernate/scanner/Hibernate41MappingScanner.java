/*
 * Inspects the metamodel of a built Hibernate session factory and reports mapping choices as
 * events, one entity at a time. scan walks every entity persister and builds a ScannerContext
 * holding the persister, its metamodel, the mapped class and a sample instance. It then checks
 * inheritance, natural-id caching, identifier generation, each attribute, the version attribute
 * and finally the per-entity foreign-key tally. Most checks are wrapped in Actions handed to the
 * inherited executor, and every finding leaves through sendEvent to the inherited sender. Several
 * Hibernate internals are read by private field name through ReflectionUtils, so those lookups
 * depend on the field names of the Hibernate classes on the classpath.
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
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarbinaryTypeDescriptor;
import org.hibernate.usertype.UserType;

/**
 * Relies on executor, sender, dialect and getSessionFactory from the base scanner; dialect decides
 * the sequence-support flags sent with identifier events and whether the SQL Server foreign-key
 * check applies.
 */
public final class Hibernate41MappingScanner extends AbstractHibernate41Scanner {

    public Hibernate41MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * Runs the whole scan as one Action, so the executor also governs the outer loop and not only
     * the nested checks.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Each map entry is one entity persister, keyed by entity name; subclasses in a
                // hierarchy have their own persisters and are scanned separately.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {
                    // A fresh context per entity keeps the association counters from one entity
                    // out of the SQL Server check of the next.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // getProperties excludes the identifier, which scanEntityIdentifier already
                    // handled; the version attribute is included and is visited twice, once as an
                    // ordinary attribute and once as the version.
                    StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    int i = 0;
                    for (StandardProperty entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                        // The persister gives the version attribute as a position in the
                        // properties array, so a counter runs beside the for-each loop. For
                        // example, a version at index 2 matches on the third pass. An unversioned
                        // entity matches no index and is never passed to scanVersionProperty.
                        if (scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }
                        i++;
                    }

                    // Must come after every attribute has been scanned, because it reads the
                    // to-one counters that the association checks increment.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * The session factory's private entityPersisters field is read directly; the unchecked cast
     * assumes it holds a map from entity name to persister.
     */
    private Map<String, EntityPersister> getEntityPersisters() {
        return (Map<String, EntityPersister>) ReflectionUtils.getFieldValue(getSessionFactory(),
                "entityPersisters");
    }

    /**
     * Table-per-class hierarchies use a union-subclass persister, and single-table hierarchies use
     * a single-table persister; any other persister type sends nothing here.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister =
                            (UnionSubclassEntityPersister) entityPersister;
                    // isMultiTable separates a union-subclass persister that spans more than one
                    // table from a plain entity mapped this way alone.
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                }
                else if (entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Comparing the root entity name with the entity's own name limits the event
                    // to the hierarchy root, so a single-table hierarchy with a string
                    // discriminator is reported once rather than once per subclass.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
                            singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
                        sendEvent(scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                    }
                }
            }
        });
    }

    /**
     * Reports an entity that declares a natural identifier but has no natural-id cache; entities
     * without a natural id send nothing.
     */
    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sendEvent(scannerContext, new NaturalIdCacheEvent(scannerContext.entityClass));
                }
            }
        });
    }

    /**
     * Not wrapped in an Action itself; both branches wrap their own work. A composite generator is
     * unpacked into its nested generators, while every other generator, including null, takes the
     * basic path.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();
        if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator,
                    scannerContext);
        } else {
            scanBasicIdentifierGenerator(
                identifierGenerator,
                identifierPropertyName,
                scannerContext
            );
        }
    }

    /**
     * identifierPropertyName is passed in rather than read from the persister so that composite
     * keys can report the name of each generated component. The chain of instanceof checks sends
     * at most one branch of generator events, and the primitive-type check at the end runs
     * whatever the generator is.
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // IdentityGenerator is checked inside the post-insert branch, so any other
                // post-insert generator falls to the generic PostInsertGeneratorEvent. The
                // identity event carries whether the dialect supports sequences.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
                        sendEvent(scannerContext,
                                new IdentityGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        identifierGenerator.getClass().getSimpleName(),
                                        dialect.supportsSequences()
                                )
                        );
                    } else {
                        sendEvent(scannerContext,
                                new PostInsertGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        identifierGenerator.getClass().getSimpleName()
                                )
                        );
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // A sequence-style generator on a dialect without sequences is reported as a
                    // table generator with the sequence flag fixed to false. Its optimizer is
                    // checked in either case.
                    if (!dialect.supportsSequences()) {
                        sendEvent(scannerContext,
                                new TableGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        false
                                )
                        );
                    }
                    SequenceStyleGenerator sequenceStyleGenerator = (SequenceStyleGenerator) identifierGenerator;
                    Optimizer optimizer = sequenceStyleGenerator.getOptimizer();
                    scanEntitySequenceBasedIdentifier(optimizer, scannerContext);
                } else if (identifierGenerator instanceof org.hibernate.id.enhanced.TableGenerator) {
                    // The enhanced table generator is reported every time, with the dialect's
                    // sequence support as the flag, and its optimizer is then checked like a
                    // sequence's.
                    sendEvent(scannerContext,
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );
                    org.hibernate.id.enhanced.TableGenerator enhancedTableGenerator = (org.hibernate.id.enhanced.TableGenerator) identifierGenerator;
                    Optimizer optimizer = enhancedTableGenerator.getOptimizer();
                    scanEntitySequenceBasedIdentifier(optimizer, scannerContext);
                } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator ||
                        identifierGenerator instanceof TableHiLoGenerator) {
                    // These hi/lo generators yield both a table event and a HiLo event directly,
                    // without consulting an optimizer. This check sits before the legacy
                    // TableGenerator branch, so a generator matching both receives the HiLo event
                    // as well.
                    sendEvent(scannerContext,
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );
                    // Uses the persister's identifier property name, not the
                    // identifierPropertyName argument, so for a nested composite generator this
                    // name can differ from the one in the table event above.
                    sendEvent(scannerContext,
                            new HiLoOptimizerEvent(
                                    scannerContext.entityClass,
                                    scannerContext.entityPersister.getIdentifierPropertyName()
                            )
                    );
                } else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    // Legacy table generator, reported with the sequence flag only.
                    sendEvent(scannerContext, new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                }

                // Runs for every generator type, including none. A missing identifier getter sends
                // nothing. A primitive return type such as long reports the identifier, since a
                // primitive cannot be null.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                if (identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();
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

    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                // Hibernate keeps the per-component generators in a private generationPlans list;
                // each plan is read reflectively, and a missing field or value yields null and is
                // skipped rather than failing.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(
                                identifierGenerator, "generationPlans");
                if(generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils
                                .getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils
                                .getFieldValueOrNull(generationPlan, "injector");
                        // Each plan is scanned as a basic generator, using the injector's method
                        // name as the reported property name. A plan missing either its generator
                        // or its injector is skipped.
                        if(subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }
                // The component type comes from the identifier property when that is an embedded
                // id; an identifier mapper component, as used with a separate id class, overrides
                // it because it is assigned second.
                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }
                if (entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if (identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                // With no component type found, no component-level primitive check is made.
                // Otherwise each component property is looked up by name to get its index and
                // getter, and a primitive return type is reported under the component property's
                // own name.
                if (componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                    String[] componentProperties = componentType.getPropertyNames();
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
     * Only hi/lo optimizers send an event; any other optimizer, or a null one, sends nothing
     * because the instanceof tests fail.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer ||
                        identifierOptimizer instanceof OptimizerFactory.LegacyHiLoAlgorithmOptimizer) {
                    sendEvent(scannerContext,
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
     * Association types, meaning entity references and collections, take the association path;
     * every other type, including embeddables, goes to the basic checks.
     */
    private void scanEntityAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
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

    private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                // Only custom types wrapping Hibernate's EnumType are considered; the enum is
                // reported when the first SQL type it maps to is VARCHAR, which means it is stored
                // by name rather than by ordinal.
                if (attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();
                    if (userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        int[] sqlTypes = enumType.sqlTypes();
                        // Reads element 0 directly, so this relies on EnumType returning at least
                        // one SQL type.
                        if (Types.VARCHAR == sqlTypes[0]) {
                            sendEvent(scannerContext,
                                    new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }
                    }
                } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // LOB-like columns are reported only when not lazy. The event records whether
                    // the column is updatable and whether the entity uses dynamic update, since
                    // without dynamic update an updatable column is part of every update
                    // statement.
                    boolean updatable = entityAttribute.isUpdateable();
                    boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                    sendEvent(scannerContext,
                            new LargeColumnEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName(),
                                    updatable,
                                    dynamicUpdate)
                    );
                }
            }
        });
    }

    /**
     * Sends at most one event per entity. Both counts come from the association checks for this
     * entity's attributes, so this method has to be called after all of them.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // On SQL Server, to-one foreign keys without dynamic update are reported
        if(SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) &&
                scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
                !scannerContext.entityMetamodel.isDynamicUpdate()) {
            // Both counts are sent so the event can say how many of each kind of to-one key the
            // entity has.
            sendEvent(scannerContext, new SqlServerForeignKeyLockingEvent(
                    scannerContext.entityClass,
                    scannerContext.associationInfo.manyToOneCount,
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount
            ));
        }
    }

    /**
     * Only standard basic types are examined; custom and component types return false. The type is
     * judged by its SQL type descriptor, so BLOB, CLOB, NCLOB, VARBINARY and LONGNVARCHAR
     * descriptors all count as large columns.
     */
    private boolean isLobType(Type attributeType) {
        if (attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

            // These two descriptor classes are resolved by name on each call. When a class can't
            // be loaded the lookup returns null and its check is skipped, leaving the other
            // descriptors to decide.
            Class<? extends SqlTypeDescriptor> nClobTypeDescriptor = ReflectionUtils.getClassOrNull(
                    "org.hibernate.type.descriptor.sql.NClobTypeDescriptor"
            );
            Class<? extends SqlTypeDescriptor> longNVarcharTypeDescriptor = ReflectionUtils.getClassOrNull(
                    "org.hibernate.type.descriptor.sql.LongNVarcharTypeDescriptor"
            );

            // The loaded classes are checked with isAssignableFrom against the descriptor's
            // runtime class, which matches subclasses the same way instanceof does.
            if (
                sqlTypeDescriptor instanceof BlobTypeDescriptor ||
                sqlTypeDescriptor instanceof ClobTypeDescriptor ||
                (nClobTypeDescriptor != null && nClobTypeDescriptor.isAssignableFrom(sqlTypeDescriptor.getClass())) ||
                sqlTypeDescriptor instanceof VarbinaryTypeDescriptor ||
                (longNVarcharTypeDescriptor != null && longNVarcharTypeDescriptor.isAssignableFrom(sqlTypeDescriptor.getClass()))
            ) {
                return true;
            }
        }
        return false;
    }

    private void scanEntityBasedAssociationAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Join fetch mode counts as eager straight away; otherwise only entity references
                // get the deeper checks below, so a collection is eager here only through
                // FetchMode.JOIN.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                Type associationType = entityAttribute.getType();
                if (!eagerFetching && (associationType instanceof EntityType)) {
                    EntityType entityType = (EntityType) associationType;

                    // The private eager field of the EntityType overwrites the false value with
                    // the mapping's own fetch setting.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

                    // Even a lazily declared reference loads eagerly when the target entity is not
                    // lazy, since no proxy can stand in for it. For example, a lazy many-to-one to
                    // a non-lazy entity is still reported.
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if(joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }
                if (eagerFetching) {
                    sendEvent(scannerContext, new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }
                // The batch and subselect checks return false for anything that is not a
                // collection, so to-one references never send these events.
                if (usesBatchFetch(entityAttribute, scannerContext)) {
                    sendEvent(scannerContext, new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                if (usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sendEvent(scannerContext, new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                // Classification runs for every association attribute; collections come back as
                // NOT_AVAILABLE and so fall through to the collection branch below.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(
                        entityAttribute,
                        scannerContext.entityPersister
                );

                // The one-to-one case both sends an event and feeds the SQL Server tally; a plain
                // many-to-one only feeds the tally.
                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sendEvent(
                            scannerContext,
                            new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName())
                    );
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The parent side of a one-to-one is reported unless both bytecode enhancement
                    // is on and the association is mapped with no proxy. For example, enhanced but
                    // proxied gives an event with true and false.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    // unwrapProxy is a private field of the OneToOneType, the only type that can
                    // yield a parent-side result.
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");
                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sendEvent(scannerContext, new OneToOneParentSideEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName(),
                                enhancedForLazyLoading,
                                lazyToOneNoProxy
                        ));
                    }
                } else if (entityAttribute.getType().isCollectionType()) {
                    // Reached only for collections, since any to-one type matched an earlier
                    // branch or was classified as a to-one type.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    SessionFactoryImplementor factory = scannerContext.sessionFactory;
                    // The collection persister is looked up by the collection's role, which is the
                    // owning entity name plus the attribute path.
                    CollectionPersister collectionPersister = factory.getCollectionPersister(collectionType.getRole());
                    if (collectionPersister.isExtraLazy()) {
                        sendEvent(
                                scannerContext,
                                new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }
                    // An element type that is not an entity type means basic or embeddable
                    // elements. These get a list or array event first when applicable, then always
                    // the general element collection event.
                    if (isElementCollection(collectionPersister)) {
                        // Bags, indexed lists and id-bags are all treated as list-like here.
                        if (isList(collectionPersister)) {
                            sendEvent(scannerContext,
                                    new ElementCollectionListEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        }
                        else if (isArray(collectionPersister)) {
                            sendEvent(scannerContext,
                                    new ElementCollectionArrayEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        }
                        sendEvent(scannerContext,
                                new ElementCollectionEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                )
                        );
                    } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                        // A non-inverse one-to-many persister is a one-to-many without a join
                        // table, reported as unidirectional with a join column.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sendEvent(scannerContext,
                                    new UnidirectionalOneToManyEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        } else if(collectionPersister.isManyToMany()) {
                            // A many-to-many persister also backs a one-to-many that uses a join
                            // table, so the mapping annotation decides which one this is.
                            ManyToManyAssociationType manyToManyAssociationType =
                                    getManyToManyAssociationType(entityAttribute, collectionPersister);

                            if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A many-to-many declared as a bag (for example, an unindexed
                                // List) is reported.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sendEvent(scannerContext,
                                            new ManyToManyListEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }

                                // Cascading delete on a many-to-many is reported because removing
                                // one side would remove shared rows on the other.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sendEvent(scannerContext,
                                            new ManyToManyCascadeRemoveEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }

                                // Helper methods are checked only on the mappedBy side of a
                                // mutable many-to-many.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    // The element class is checked first and the owner class
                                    // second; the event is sent only when both lack a full
                                    // add/remove pair. Its flags come from the owner check. For
                                    // example, Tag has neither method and Post has only addTag,
                                    // giving add false and remove true.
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
                                            sendEvent(scannerContext,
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
                            }
                            else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                sendEvent(scannerContext,
                                        new UnidirectionalOneToManyJoinTableEvent(
                                                scannerContext.entityClass,
                                                entityAttribute.getName()
                                        )
                                );
                            }
                        }
                        else if (collectionPersister.isMutable()) {
                            // Reached by entity collections that are neither a non-inverse
                            // one-to-many nor a many-to-many, such as a mappedBy one-to-many. Here
                            // only the owning entity class is checked for add and remove helpers.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                    getBidirectionalSynchronizationMethodStatus(
                                            parentEntityClass,
                                            childEntityClass
                                        );

                            if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                sendEvent(scannerContext,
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

                    // Applies to every collection attribute, whatever branch ran above.
                    if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sendEvent(scannerContext,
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
     * The version type is judged by its JDBC type code: TIMESTAMP, INTEGER and BIGINT each send
     * their own event, and any other type or non-basic version sends nothing.
     */
    private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                if(versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                    int sqlType = sqlTypeDescriptor.getSqlType();
                    if (Types.TIMESTAMP == sqlType) {
                        sendEvent(scannerContext,
                                new TimestampVersionEvent(
                                        scannerContext.entityClass,
                                        versionProperty.getName()
                                )
                        );
                    } else if (Types.INTEGER == sqlType) {
                        sendEvent(scannerContext,
                                new IntegerVersionColumnSizeEvent(
                                        scannerContext.entityClass,
                                        versionProperty.getName()
                                )
                        );
                    } else if(Types.BIGINT == sqlType) {
                        sendEvent(scannerContext,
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
     * Anything that is not an entity type counts as an element collection, including embeddable
     * components.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return  collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    /**
     * Arrays are checked separately from isList, so an array collection never sends the list
     * event.
     */
    private boolean isArray(CollectionPersister collectionPersister) {
        return  collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Maps a to-one attribute to the kinds the caller acts on; anything that is not a recognised
     * to-one, including every collection, returns NOT_AVAILABLE.
     */
    private ToOneAssociationType getToOneAssociationType(StandardProperty entityAttribute, EntityPersister entityPersister) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;

            // A logical one-to-one is a one-to-one mapped as a unique many-to-one; whether it
            // shares the primary key decides the result.
            if (manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
                // Without a foreign identifier generator, the key is not derived from the
                // association, so it counts as a one-to-one without MapsId.
                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                    // With a foreign generator, the association shares the key when the generator
                    // names this attribute or the reference targets the primary key; any other
                    // foreign-generator case falls through to MANY_TO_ONE.
                    if (
                            foreignGenerator.getPropertyName().equals(entityAttribute.getName()) ||
                            manyToOneType.isReferenceToPrimaryKey()
                    ) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }
            return ToOneAssociationType.MANY_TO_ONE;
        }
        else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            // The annotation is read from whichever field or getter Hibernate accesses. A mappedBy
            // value marks the parent side, and an empty mappedBy is treated as sharing the key.
            if(oneToOneType.isOneToOne()) {
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);
                OneToOne oneToOneAnnotation = null;
                if(entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                }
                else if(entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }
                // With no OneToOne annotation on the accessed member, the method falls through to
                // NOT_AVAILABLE.
                if(oneToOneAnnotation != null) {
                    return !oneToOneAnnotation.mappedBy().isEmpty() ?
                        ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE :
                        ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
        }
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * Non-inverse means no mappedBy, so the owning collection itself manages the foreign key.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
    }

    /**
     * The batch size comes from the collection persister's private batchSize field; values of 0 or
     * 1 mean no batch loading, so only sizes above 1 count.
     */
    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                int batchSize = (Integer) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
                if(batchSize > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the persister's own subselect flag, so no reflection is needed here.
     */
    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if (collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a result for every input, defaulting to MANY_TO_MANY when the attribute carries
     * neither annotation.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
            StandardProperty entityAttribute, CollectionPersister collectionPersister) {
        // An inverse collection is a mappedBy side, which a unidirectional one-to-many never has,
        // so no annotation lookup is needed.
        if (collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }
        // Uses the owning entity's persister, since the attribute index and getter belong to the
        // owner and not to the element entity.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute, collectionPersister.getOwnerEntityPersister());
        if(entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field) entityAttributeMember;
            if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            }
            else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }
        else if(entityAttributeMember instanceof Method) {
            Method entityAttributeMethod = (Method) entityAttributeMember;
            if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            }
            else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Precondition: the attribute must belong to the given persister, because its index is looked
     * up by name in that persister's metamodel. The getter's member is a Field for field access
     * and a Method for property access.
     */
    private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(
                entityAttribute.getName()
        );
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Asks ReflectionUtils for methods of the first class whose names begin with add or remove,
     * given the second class; an empty result marks that helper as missing. For example, a Post
     * with addComment but no removeComment gives add present and remove missing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
            ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
            ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Uses the sample instance built by the context. No event is possible when the class couldn't
     * be instantiated or has no field with the attribute's name; a null field value right after
     * construction means the collection is not initialised by default.
     */
    private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
        Object entity = scannerContext.entity;
        if(entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if(attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if(attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each flag is true when the helper is missing, so a class with both helpers has both flags
     * false.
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
         * Valid only when both an add and a remove helper exist.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Says how a join-table collection was declared: as a real many-to-many or as a one-to-many
     * that uses a join table.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * NOT_AVAILABLE covers collections and to-one mappings whose kind couldn't be determined from
     * the metamodel or annotations.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Per-entity state shared by every Action started for that entity; only associationInfo
     * changes after construction.
     */
    private static final class ScannerContext {

        private final SessionFactoryImplementor sessionFactory;

        private final EntityPersister entityPersister;

        private final EntityMetamodel entityMetamodel;

        private final Class entityClass;

        /**
         * A sample instance built through the no-arg constructor, or null if that fails; it exists
         * only to read default field values.
         */
        private final Object entity;

        /**
         * Counters filled by the association checks and read by postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        static class AssociationInfo {
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True when the entity has at least one many-to-one or one one-to-one without MapsId.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Central exit for all findings, so every event passes through the entity-name adjustment
     * below before it is sent.
     */
    private void sendEvent(ScannerContext scannerContext, Event event) {
        if(event instanceof EntityMappingEvent) {
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
            // An entity mapped as a dynamic map has Map as its class, which says nothing about
            // which entity it is, so the persister's entity name is written into the event's
            // private entityName field.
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

    /**
     * Returns a fixed constant defined by this class and derived from no state.
     */
    @Override
    public final int getSignature() {
        return -173352958;
    }
}
