/*
 * Inspects every entity mapping of a bootstrapped Hibernate session factory and reports mapping
 * choices as events through sender. scan pulls the persister map out of the session factory by
 * reflection and builds one ScannerContext per entity. For each entity it runs the inheritance,
 * natural-id cache and identifier checks, then one check per attribute, and checks the version
 * attribute a second time. Each check is wrapped in an Action run by the inherited executor, and
 * the inherited dialect decides the sequence-related and SQL Server-specific reports. Attribute
 * scans add to per-entity to-one counters in ScannerContext, which postScanEntity reads once the
 * attribute loop is done. Several private Hibernate fields (entityPersisters, batchSize, eager,
 * unwrapProxy, generationPlans) are read by name, so those names must match the Hibernate classes
 * on the classpath.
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
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarbinaryTypeDescriptor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate41MappingScanner - The mapping scanner for Hibernate 4.1.x bootstraps.
 *
 */
public final class Hibernate41MappingScanner extends AbstractHibernate41Scanner {

    /**
     * executor, sender and dialect used throughout are not declared in this class and are
     * inherited from the superclass.
     */
    public Hibernate41MappingScanner(ConfigContext configContext) {
        super(configContext);
    }

    /**
     * The whole pass runs as one Action, and nested checks submit their own Actions to the same
     * executor. For each entity the order is inheritance, cache, identifier, attributes, then
     * postScanEntity. postScanEntity has to stay last because it reads the association counters
     * that the attribute scans fill in.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Keys are entity names and values are the persisters the session factory built,
                // one per mapped entity, subclasses included.
                Map<String, EntityPersister> entityPersisterMapEntry = getEntityPersisters();

                for (Map.Entry<String, EntityPersister> entityPersisterHolderEntry : entityPersisterMapEntry.entrySet()) {
                    // A fresh context per entity keeps the to-one counters from leaking between
                    // entities, and building it also tries once to instantiate the entity class.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterHolderEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // The identifier is not part of this array, so index counts positions within
                    // it, and that is the same numbering the persister uses for its version index.
                    StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    int index = 0;
                    for (StandardProperty entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);

                        // getVersionProperty returns the version attribute's position in that same
                        // array. For example, with attributes [title, version, createdOn] it
                        // returns 1, so the second iteration also runs scanVersionProperty. An
                        // unversioned entity yields an index that no loop position matches.
                        if (scannerContext.entityPersister.getVersionProperty() == index) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }

                        // Incremented only after both checks, so during the comparison index still
                        // equals the position of entityAttribute.
                        index++;
                    }

                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Reads the session factory's private entityPersisters field rather than a public accessor.
     * The unchecked cast relies on that field holding a Map from entity name to EntityPersister.
     */
    @SuppressWarnings("unchecked")
    private Map<String, EntityPersister> getEntityPersisters() {
        return (Map<String, EntityPersister>) ReflectionUtils.getFieldValue(getSessionFactory(), "entityPersisters");
    }

    /**
     * Reports two inheritance mappings. Union-subclass persisters report TABLE_PER_CLASS when
     * isMultiTable is true. Single-table persisters report only from the hierarchy root, where the
     * root entity name equals the entity name. A hierarchy of three entities therefore yields at
     * most one StringDiscriminatorTypeEvent, sent when the discriminator uses Hibernate's
     * StringType.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
                        if (singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
                            sender.send(new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                        }
                    }
                }
            }
        });
    }

    /**
     * Fires when the entity declares a natural identifier but its persister has no natural-id
     * cache, so an entity without a natural id never reports here.
     */
    private void scanEntityCache(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sender.send(new NaturalIdCacheEvent(scannerContext.entityClass));
                }
            }
        });
    }

    /**
     * Chooses between composite and single-value identifier handling. Unlike its sibling checks it
     * is not wrapped in an Action itself; the two methods it calls are. A
     * CompositeNestedGeneratedValueGenerator is Hibernate's generator for composite keys, and its
     * sub-generators are routed back into scanBasicIdentifierGenerator.
     */
    private void scanEntityIdentifier(final ScannerContext scannerContext) {
            EntityPersister entityPersister = scannerContext.entityPersister;
            IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
            final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

            if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
                scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
            } else {
                scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
            }
    }

    /**
     * Classifies one identifier generator, then checks whether the entity's identifier getter
     * returns a primitive. The instanceof chain runs in a fixed order, and only the first matching
     * branch reports a generator event. identifierPropertyName is the entity's identifier name for
     * simple keys, or the injector's method name when called for a composite key part.
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators get the key from the database after the INSERT. IDENTITY
                // is reported together with whether the dialect could use sequences instead; every
                // other post-insert generator is reported with just its simple class name.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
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
                    // SequenceStyleGenerator falls back to a table-backed structure when the
                    // dialect has no sequences, so that case is reported as a table generator with
                    // false for sequence support.
                    if (!dialect.supportsSequences()) {
                        sender.send(new TableGeneratorEvent(
                                scannerContext.entityClass,
                                identifierPropertyName,
                                false
                        ));
                    }
                    // Whether backed by a sequence or a table, the attached optimizer is then
                    // checked for hi/lo.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    // The enhanced TableGenerator always reports, passing whether the dialect
                    // could have used sequences instead. Its optimizer is then checked the same
                    // way as for the sequence generator. TableHiLoGenerator extends the legacy
                    // org.hibernate.id.TableGenerator, so the hi/lo branch below must come before
                    // the legacy branch, or its HiLoOptimizerEvent would be lost.
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator || identifierGenerator instanceof TableHiLoGenerator) {
                    //Bridge Table Generator + Optimizer : Example @GenericGenerator(name = GENERATOR_NAME, strategy = "org.hibernate.id.MultipleHiLoPerTableGenerator")
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                    //Just use provided optimizer without function from Scanners
                    sender.send(new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                } else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    //this doesn't implement Optimizer class
                    sender.send(new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                    ));
                }

                // Runs after the generator chain, even when no branch matched. A null identifier
                // getter skips the check. Otherwise a getter returning long.class, for example,
                // sends a PrimitiveIdentifierEvent carrying long.class.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();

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
     * Handles composite keys in two passes. First, each GenerationPlan from the generator's
     * private generationPlans field is fed to scanBasicIdentifierGenerator with its sub-generator
     * and the injector's method name. Second, it finds the ComponentType describing the key and
     * reports every key part whose getter returns a primitive.
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                // A null result skips the whole sub-generator pass, and the primitive check below
                // still runs.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
                if (generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Both values are private fields of each plan. A plan missing either one
                        // is skipped; otherwise the injector's method name is passed as the
                        // property name for the events.
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                        if (subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }

                // Starts as null, so an entity whose key is not a component reports nothing in the
                // second pass.
                ComponentType componentType = null;

                // An embedded id shows up as an identifier property whose type is a ComponentType.
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                // identifierProperty is EmbeddedComponentIdentifierProperty
                if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }
                // When the tuplizer also has an identifier mapper type, as with an id class, that
                // ComponentType replaces the embedded one, so the mapper's getters are the ones
                // inspected.
                if (entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    // identifierProperty is IdentifierMapperType
                    if(identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                // Each property name is turned into an index because the component tuplizer hands
                // out getters by position. Example: a key with parts postId of type int and tag of
                // type String sends one event, for postId with int.class.
                if (componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                    String[] componentProperties = componentType.getPropertyNames();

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
     * Only HiLoOptimizer and LegacyHiLoAlgorithmOptimizer report. Any other optimizer passes
     * silently, and a null optimizer fails both instanceof tests.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer || identifierOptimizer instanceof OptimizerFactory.LegacyHiLoAlgorithmOptimizer) {
                    sender.send(new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                }
            }
        });
    }

    /**
     * Splits attributes into associations, which cover collections and to-one references, and
     * everything else. Embedded components are not AssociationType, so they take the basic path,
     * where neither of its checks matches them.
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

    /**
     * Two cases report. A CustomType wrapping Hibernate's EnumType reports when the enum maps to
     * VARCHAR, which is what string enum storage produces. A large-object-like column that is not
     * lazily loaded reports together with its updatable flag and the entity's dynamic-update flag.
     */
    private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                if (attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();
                    if (userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        // Only the first SQL type is read, because an enum mapping occupies a
                        // single column.
                        int[] sqlTypes = enumType.sqlTypes();
                        if (Types.VARCHAR == sqlTypes[0]) {
                            sender.send(new EnumTypeStringEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        }
                    }
                } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // Both flags travel with the event because a non-updatable column, or dynamic
                    // update, can keep the large value out of UPDATE statements.
                    boolean updatable = entityAttribute.isUpdateable();
                    boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                    sender.send(new LargeColumnEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName(),
                            updatable,
                            dynamicUpdate));
                }
            }
        });
    }

    /**
     * Runs once per entity, after its attributes. The dialect test accepts SQLServer2005Dialect
     * and any subclass. The entity is reported when it has at least one many-to-one or
     * one-to-one-without-MapsId association and no dynamic update. Example: two many-to-one
     * references and no one-to-one send counts 2 and 0.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        if(SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
            if(scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() && !scannerContext.entityMetamodel.isDynamicUpdate()) {
                sender.send(new SqlServerForeignKeyLockingEvent(
                        scannerContext.entityClass,
                        scannerContext.associationInfo.manyToOneCount,
                        scannerContext.associationInfo.oneToOneWithoutMapsIdCount
                ));
            }
        }
    }

    /**
     * Counts BLOB, CLOB, NCLOB, VARBINARY and LONGNVARCHAR descriptors as large columns. The NCLOB
     * and LONGNVARCHAR descriptor classes are looked up by name on every call, and a null lookup
     * just skips that test. Types that are not AbstractStandardBasicType, such as custom or
     * component types, return false.
     */
    private boolean isLobType(Type attributeType) {
        if (attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
            Class<? extends SqlTypeDescriptor> nClobTypeDescriptor = ReflectionUtils.getClassOrNull("org.hibernate.type.descriptor.sql.NClobTypeDescriptor");
            Class<? extends SqlTypeDescriptor> longNVarcharTypeDescriptor = ReflectionUtils.getClassOrNull("org.hibernate.type.descriptor.sql.LongNVarcharTypeDescriptor");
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

    /**
     * Runs every association check for one attribute: eager fetching, batch and subselect
     * fetching, then exactly one branch of to-one or collection analysis. The to-one branches are
     * tested first, and collection types always reach the last branch because
     * getToOneAssociationType returns NOT_AVAILABLE for them.
     */
    private void scanEntityBasedAssociationAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // JOIN fetch mode already counts as eager. Otherwise a to-one is eager when its
                // private eager field is true or when the target entity itself is not lazy, so a
                // reference to a non-lazy entity is reported even if the association looks lazy.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                Type associationType = entityAttribute.getType();
                if (!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // The cast unboxes the field value, so the field has to exist and hold a
                    // Boolean.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
                    // The target persister is resolved through the owning factory. Any other
                    // Joinable leaves the flag as read from the field.
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());

                    if (joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                if(eagerFetching) {
                    sender.send(new EagerFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                if(usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(new BatchFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(new SubSelectFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                // The counters feed postScanEntity. A one-to-one without MapsId both reports and
                // counts, a plain many-to-one only counts, and a one-to-one with MapsId neither
                // reports nor counts.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute, scannerContext.entityPersister);
                if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // A parent-side one-to-one is reported unless bytecode enhancement is on and
                    // the association's private unwrapProxy field is true; only that pair allows
                    // lazy loading without a proxy. Example: instrumented true and unwrapProxy
                    // false sends an event with true and false.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    boolean lazyToOneNoProxy = (Boolean)  ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sender.send(new OneToOneParentSideEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName(),
                                enhancedForLazyLoading,
                                lazyToOneNoProxy
                        ));
                    }
                } else if(entityAttribute.getType().isCollectionType()) {
                    // The persister is looked up by the collection's role, the owning entity name
                    // plus property path that identifies it in the session factory.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(collectionType.getRole());

                    // Extra-lazy collections report whether they hold entities or plain elements.
                    if (collectionPersister.isExtraLazy()) {
                        sender.send(new ExtraLazyCollectionEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                        ));
                    }

                    // An element type that is not an entity means a collection of basic or
                    // embeddable values. Bags, lists and id-bags send the list event and arrays
                    // the array event. Every element collection also sends the general event, so a
                    // List attribute produces two events.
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
                        // Entity collections carry a ManyToOneType element type. A one-to-many
                        // that is not inverse, meaning no mappedBy, reports at once as a
                        // unidirectional one-to-many.
                        if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(new UnidirectionalOneToManyEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName()
                            ));
                        } else if (collectionPersister.isManyToMany()) {
                            // A join-table @OneToMany also gets a many-to-many persister, so the
                            // annotation decides which event applies.
                            ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister);
                            if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // BagType is what an unindexed List or Collection maps to; this is
                                // reported only for true many-to-many.
                                if (entityAttribute.getType() instanceof BagType) {
                                    sender.send(new ManyToManyListEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                    ));
                                }

                                // The cascade style is asked whether it cascades DELETE, which
                                // REMOVE and ALL both do.
                                if (entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sender.send(new ManyToManyCascadeRemoveEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                    ));
                                }

                                // Only the inverse side of a mutable many-to-many is checked for
                                // helper methods. Helpers are looked for first on the child, with
                                // the parent class, then on the parent, with the child class. An
                                // event is sent only when neither side has both an add and a
                                // remove method, and the flags sent then come from the parent-side
                                // lookup.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                    }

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
                            } else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                sender.send(new UnidirectionalOneToManyJoinTableEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                                ));
                            }
                        } else {
                            // Reached by entity collections that are neither an owning one-to-many
                            // nor a many-to-many, such as an inverse one-to-many. When the
                            // collection is mutable, only the parent is checked for add and remove
                            // methods for the child class.
                            if (collectionPersister.isMutable()) {
                                Class parentEntityClass = scannerContext.entityClass;
                                Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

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

                    // Checked for every collection attribute, whichever branch ran above: a field
                    // left null in the freshly constructed entity is reported.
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
     * The version column's JDBC type picks the event: TIMESTAMP, INTEGER and BIGINT each have one.
     * Any other SQL type, or a version type that is not AbstractStandardBasicType, sends nothing;
     * for example a short version mapped to SMALLINT reports nothing.
     */
    private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                if (versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                    int sqlType = sqlTypeDescriptor.getSqlType();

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
     * Anything whose element type is not an entity counts as an element collection, including
     * embeddables and basic values.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags, id-bags and indexed lists are all grouped together as list-like collections.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType || collectionType instanceof ListType || collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    private ToOneAssociationType getToOneAssociationType(StandardProperty entityAttribute, EntityPersister entityPersister) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();

        if (associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if (manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                    // Example: a ForeignGenerator whose property name is post, for an attribute
                    // named post, gives ONE_TO_ONE_WITH_MAPS_ID.
                    if (foreignGenerator.getPropertyName().equals(entityAttribute.getName()) || manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }

            return ToOneAssociationType.MANY_TO_ONE;
        } else if (associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            if (oneToOneType.isOneToOne()) {
                // The member is the Field or Method behind the attribute, depending on access
                // type. Any other result leaves the annotation null, and the method returns
                // NOT_AVAILABLE.
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);

                OneToOne oneToOneAnnotation = null;
                if(entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if (entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }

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
     * True for one-to-many collections that are not inverse; a mappedBy collection is inverse and
     * is excluded.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
    }

    /**
     * Reads the collection persister's private batchSize field, and a size above 1 means batch
     * fetching. Example: a batch size of 10 returns true, while 1 or less returns false.
     * Non-collection associations always return false.
     */
    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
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
     * True only for collections whose persister can load them by subselect; non-collection
     * associations return false.
     */
    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if(collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }
        return false;
    }

    private ManyToManyAssociationType getManyToManyAssociationType(StandardProperty entityAttribute, CollectionPersister collectionPersister) {
        if(collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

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

        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Maps the attribute name to its position in the given persister's metamodel and asks that
     * persister's tuplizer for the getter at that position. The persister therefore has to be the
     * one that owns the attribute.
     */
    private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Each flag is true when getMethodsStartingWithPrefix returns an empty result for
     * thisEntityClass, the prefix add or remove, and thatEntityClass. Swapping the two classes
     * checks the opposite side of the association.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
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
     * Compares against the entity instance created once per ScannerContext. If the class could not
     * be instantiated, or no field with the attribute's name is found, the answer is false, so a
     * mapping without a matching field never reports.
     */
    private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
        Object entity = scannerContext.entity;
        if (entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(
                    scannerContext.entityClass,
                    entityAttribute.getName()
            );
            if (attributeField != null) {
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
     * Per-entity state shared by all checks for one persister: session factory, persister,
     * metamodel, mapped class, a sample instance and the to-one counters. The fields are final,
     * but the attribute scans mutate associationInfo.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final Object entity;
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // Instantiated once here, so every collection attribute of the entity is compared
            // against the same default-constructed object; a null result turns the null-collection
            // check off.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counters filled by scanEntityBasedAssociationAttribute and read by postScanEntity. Both
         * start at zero in each new context.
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
     * Result of one helper-method lookup; each flag is true when the matching method was not
     * found.
     */
    private static final class BidirectionalSynchronizationMethodStatus {
        private final boolean addMethodMissing;
        private final boolean removeMethodMissing;

        BidirectionalSynchronizationMethodStatus(boolean addMethodMissing, boolean removeMethodMissing) {
            this.addMethodMissing = addMethodMissing;
            this.removeMethodMissing = removeMethodMissing;
        }

        boolean isAddMethodMissing() {
            return this.addMethodMissing;
        }

        boolean isRemoveMethodMissing() {
            return this.removeMethodMissing;
        }

        /**
         * Valid only when both methods are present; for example, add found and remove missing
         * gives false.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Classification of a to-one attribute. NOT_AVAILABLE also covers collections and one-to-one
     * attributes whose annotation could not be read.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Separates a true many-to-many from a join-table one-to-many, since Hibernate gives both a
     * many-to-many collection persister.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
