/*
 * Walks every entity persister held by a Hibernate 3.6 session factory and sends one event for
 * each questionable mapping choice it finds. The choices cover inheritance strategy, identifier
 * generators and their optimizers, enum and large basic attributes, version columns, fetching,
 * to-one associations and collections. scan builds a ScannerContext per entity, then runs the
 * inheritance, identifier, attribute and version checks in that order, each wrapped in an Action
 * handed to the inherited executor. Attribute checks add to per-entity association counters in the
 * context, and postScanEntity reads those counters only after every attribute has been visited.
 * Several pieces of metadata are read by field name through ReflectionUtils.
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
 * <p>
 * {@link Scanner} that inspects the entity mapping model provided by Hibernate 3.6.
 * </p>
 *
 * @see Scanner
 *
 */
public final class Hibernate36MappingScanner extends AbstractHibernate36Scanner {

    /**
     * Hands the configuration context to the base scanner; executor, sender, dialect and
     * getSessionFactory used below are inherited, not declared in this class.
     */
    public Hibernate36MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * Inspects the mapping model offered by Hibernate 3.6.
     */
    @Override
    public final void scan() {
        // The whole scan is one Action, and each per-check method it calls wraps its own work in a
        // further Action on the same executor.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only the map values are used, so each persister is scanned once whatever its
                // entity-name key.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {
                    // A fresh context per entity keeps the association counters and the sample
                    // instance from leaking between entities.
                    final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    //Scan identifier
                    scanEntityIdentifier(scannerContext);
                    //Scan attributes
                    StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    // i tracks the position of entityAttribute in the metamodel's property array
                    // so it can be compared with the persister's version property index. For
                    // properties [title, version, price] and a version index of 1, only the second
                    // iteration also runs scanVersionProperty; an index outside 0..length-1 means
                    // no property gets the version check.
                    int i = 0;
                    for (StandardProperty entityAttribute : entityAttributes) {
                        // The version property still goes through the ordinary attribute checks
                        // before the version-specific one.
                        scanEntityAttribute(entityAttribute, scannerContext);
                        if(scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }
                        i++;
                    }
                    // Must come after the loop because it reads association counts that the
                    // attribute checks accumulate for this entity.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Map<String, EntityPersister> getEntityPersisters() {
        // Reads the session factory's entityPersisters field by name; the unchecked cast relies on
        // that field holding entity names mapped to persisters.
        return (Map<String, EntityPersister>) ReflectionUtils.getFieldValue(getSessionFactory(), "entityPersisters");
    }

    /**
     *  Inspect the inheritance mapping model.
     *  @param scannerContext the scanner context
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                // Union-subclass persisters back table-per-class mappings; the event is sent only
                // when the persister reports it spans multiple tables.
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister =
                            (UnionSubclassEntityPersister) entityPersister;
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(
                                new TablePerClassInheritanceEvent(
                                        scannerContext.entityClass
                                )
                        );
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister =
                            (SingleTableEntityPersister) entityPersister;

                    // Only the root entity of a single-table hierarchy can match, so subclasses
                    // sharing its discriminator column do not repeat the event; it fires when the
                    // discriminator is typed as StringType.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
                            singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {

                        sender.send(
                                new StringDiscriminatorTypeEvent(scannerContext.entityClass)
                        );
                    }
                }
            }
        });
    }

    /**
     *  Inspect the identifier generator mapping model offered by Hibernate 3.6.
     *  @param scannerContext the scanner context
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        // Runs directly rather than inside an Action and only picks which identifier check to run;
        // both targets wrap their own work in Actions.
        EntityPersister entityPersister = scannerContext.entityPersister;
        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A composite identifier with generated parts uses CompositeNestedGeneratedValueGenerator,
        // whose nested generators are examined one by one; every other generator, null included,
        // goes to the basic check.
        if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator(
                    (CompositeNestedGeneratedValueGenerator) identifierGenerator,
                    scannerContext
            );
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Scan basic id generator.
     *
     * @param identifierGenerator The id generator
     * @param identifierPropertyName The name of the id property
     * @param scannerContext The scanner context
     */
    private void
    scanBasicIdentifierGenerator(
            final IdentifierGenerator identifierGenerator,
            final String identifierPropertyName,
            final ScannerContext scannerContext) {

        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators get the id back from the database after the INSERT.
                // IdentityGenerator gets its own event carrying whether the dialect supports
                // sequences, while any other post-insert generator gets the generic event with its
                // simple class name.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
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
                    // A SequenceStyleGenerator on a dialect without sequences works against a
                    // table, so that case is reported as a table generator with the
                    // sequence-support flag fixed to false.
                    if (!dialect.supportsSequences()) {
                        sender.send(
                                new TableGeneratorEvent(
                                        scannerContext.entityClass,
                                        identifierPropertyName,
                                        false
                                )
                        );
                    }
                    // The optimizer check runs whether or not the table case above was reported.
                    Optimizer identifierOptimizer =
                            ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);

                } else if (identifierGenerator instanceof TableGenerator) {
                    // The enhanced TableGenerator always yields a table event, carrying whether
                    // the dialect would have offered sequences; its optimizer is then checked the
                    // same way as for sequences.
                    sender.send(
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );
                    Optimizer identifierOptimizer =
                            ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);

                } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator ||
                        identifierGenerator instanceof TableHiLoGenerator) {

                    // Legacy hi/lo table generators raise both a table event and a hi/lo event; no
                    // Optimizer object is read for them, so the hi/lo event is sent directly.
                    sender.send(
                            new TableGeneratorEvent(
                                    scannerContext.entityClass,
                                    identifierPropertyName,
                                    dialect.supportsSequences()
                            )
                    );

                    sender.send(
                            new HiLoOptimizerEvent(
                                    scannerContext.entityClass,
                                    scannerContext.entityPersister.getIdentifierPropertyName()
                            )
                    );

                } else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    // The fully qualified name keeps this legacy generator apart from the imported
                    // enhanced TableGenerator. Because this branch follows the hi/lo one, a
                    // generator matching both gets only the hi/lo treatment, and a generator
                    // matching no branch sends nothing here.
                    sender.send(
                        new TableGeneratorEvent(
                            scannerContext.entityClass,
                            identifierPropertyName,
                            dialect.supportsSequences()
                            )
                    );
                }

                // The primitive-identifier check runs for every generator, including ones no
                // branch above matched; it inspects the POJO identifier getter's return type, so
                // an id declared as long rather than Long is reported.
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                // Skips the check when the tuplizer has no identifier getter.
                if(identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();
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
     * Scan composite id generator.
     *
     * @param identifierGenerator The composite id generator
     * @param scannerContext The scanner context
     */
    @SuppressWarnings("unchecked")
    private void
    scanCompositeIdentifierGenerator(
            final CompositeNestedGeneratedValueGenerator identifierGenerator,
            final ScannerContext scannerContext) {

        executor.execute(new Action() {
            @Override
            public void execute() {
                // The tuplizer is fetched up front because the identifier-mapper lookup below
                // needs it even when no generation plan exists.
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);

                // The generation plans are read by field name and may be null, in which case no
                // nested generator is scanned but the primitive component check below still runs.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
                                ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");

                if(generationPlans != null) {
                    for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Each plan pairs a sub-generator with the setter that injects its value;
                        // the setter's method name is what gets passed as the property name in the
                        // resulting events.
                        IdentifierGenerator subGenerator =
                                (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector =
                                (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                        // Plans missing either field are skipped rather than causing a failure.
                        if (subGenerator != null && injector != null) {
                            // Each sub-generator goes through the full basic check in its own
                            // Action, so it also repeats the primitive-identifier check against
                            // the entity's identifier getter.
                            scanBasicIdentifierGenerator(
                                    subGenerator,
                                    injector.getMethodName(),
                                    scannerContext
                            );
                        }
                    }
                }

                // The component type starts from the identifier property and is then replaced by
                // the tuplizer's identifier mapper type when that is a component, so the mapper
                // type wins when both are present; if neither is a component the loop below is
                // skipped.
                ComponentType componentType = null;

                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                if(entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if(identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                if(componentType != null) {
                    // Each component property's getter is found by index through the component's
                    // POJO tuplizer, and a primitive return type is reported under the component
                    // property's name, for example a primitive int postId inside a composite key.
                    ComponentTuplizer componentTuplizer =
                            (ComponentTuplizer) componentType.getTuplizerMapping().getTuplizer(EntityMode.POJO);
                    String[] componentProperties = componentType.getPropertyNames();
                    for(String componentProperty : componentProperties) {
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
                        // Properties without a getter are skipped.
                        if(compositeIdentifierGetter != null) {
                            Class identifierClass = compositeIdentifierGetter.getReturnType();
                            if(identifierClass.isPrimitive()) {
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
     * Scan the identifier optimizer for a given sequence-based identifier strategy.
     *
     * @param identifierOptimizer The identifier optimizer
     * @param scannerContext The scanner context
     */
    private void scanEntitySequenceBasedIdentifier(
            final Optimizer identifierOptimizer,
            final ScannerContext scannerContext) {

        executor.execute(new Action() {
            @Override
            public void execute() {
                // Either of these two hi/lo optimizer classes sends the event; any other
                // optimizer, null included, sends nothing.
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
     * Analyze the entity attribute mapping type.
     *
     * @param entityAttribute The entity attribute
     * @param scannerContext The scanner context
     */
    private void scanEntityAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Association types include both entity references and collections and take the
                // association path; every other type, components included, takes the basic path.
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
     * Analyze the basic entity attribute mapping type.
     *
     * @param entityAttribute The entity attribute
     * @param scannerContext The scanner context
     */
    private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                // Enum attributes appear as a CustomType wrapping EnumType; only the first SQL
                // type code is inspected, and a VARCHAR code means the enum is stored as text.
                if (attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();
                    if (userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        int[] sqlTypes = enumType.sqlTypes();
                        if (Types.VARCHAR == sqlTypes[0]) {
                            sender.send(
                                    new EnumTypeStringEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        }
                    }
                } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // A large column that is not lazy is reported together with its updatable flag
                    // and the entity's dynamic-update setting, both read here at scan time.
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
        });
    }

    /**
     * Post entity scan action if necessary.
     *
     * @param scannerContext The scanner context
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // isAssignableFrom against the runtime dialect class matches SQLServerDialect and any of
        // its subclasses.
        if(SQLServerDialect.class.isAssignableFrom(dialect.getClass())) {
            // The counts come from the attribute checks, so this must run after them. With dynamic
            // update off and, say, 2 many-to-one and 0 non-MapsId one-to-one associations, the
            // event carries 2 and 0; with both counts 0 nothing is sent.
            if(scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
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
     * Classifies by SQL type descriptor: BLOB, CLOB and VARBINARY descriptors count as large. A
     * custom type or any type not extending AbstractStandardBasicType returns false.
     */
    private boolean isLobType(Type attributeType) {
        if(attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

            if (sqlTypeDescriptor instanceof BlobTypeDescriptor ||
                    sqlTypeDescriptor instanceof ClobTypeDescriptor ||
                    sqlTypeDescriptor instanceof VarbinaryTypeDescriptor) {

                return true;
            }
        }
        return false;
    }

    /**
     * Analyze the association entity attribute mapping type.
     *
     * @param entityAttribute The association entity attribute
     * @param scannerContext The scanner context
     */
    private void scanEntityBasedAssociationAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode alone marks the attribute eager; otherwise, for entity
                // references, the EntityType eager field and the target entity's laziness are
                // consulted as well.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;

                Type associationType = entityAttribute.getType();

                if(!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // The eager field is read by name and unboxed, replacing the false result of
                    // the fetch-mode test.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(
                            entityType, "eager"
                    );
                    // Even when the eager field is false, a target entity whose metamodel is not
                    // lazy makes the association count as eager.
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if(joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        if(!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                if(eagerFetching) {
                    sender.send(
                            new EagerFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // The batch and subselect checks are independent of eagerness and of each other,
                // so one attribute can raise all three fetching events.
                if(usesBatchFetch(entityAttribute, scannerContext)) {
                    sender.send(
                            new BatchFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sender.send(
                            new SubSelectFetchingEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                }

                // Collections resolve to NOT_AVAILABLE, as does a one-to-one without a readable
                // annotation, which lets the chain below reach the collection branch.
                ToOneAssociationType toOneAssociationType =
                        getToOneAssociationType(entityAttribute, scannerContext.entityPersister);

                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(
                            new OneToOneWithoutMapsIdEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            )
                    );
                    // The counters feed postScanEntity; a many-to-one only adds to its count and
                    // sends no event of its own here.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // A parent-side one-to-one is reported unless both bytecode instrumentation of
                    // the entity class and the association's unwrapProxy flag are present; with
                    // only one of the two the event still fires and carries both flags.
                    boolean enhancedForLazyLoading = FieldInterceptionHelper.isInstrumented(scannerContext.entityClass);
                    // unwrapProxy is read by name from the association type and unboxed.
                    boolean lazyToOneNoProxy =
                            (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                    if(!(enhancedForLazyLoading && lazyToOneNoProxy)) {
                        sender.send(
                                new OneToOneParentSideEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName(),
                                        enhancedForLazyLoading,
                                        lazyToOneNoProxy
                                )
                        );
                    }
                } else if(entityAttribute.getType().isCollectionType()) {
                    // The collection persister is looked up by the collection's role, which names
                    // the owning entity and the property.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(
                            collectionType.getRole()
                    );

                    // Extra-lazy collections are reported before the element kind is examined, so
                    // they can also raise the events below.
                    if(collectionPersister.isExtraLazy()) {
                        sender.send(
                                new ExtraLazyCollectionEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName()
                                )
                        );
                    }

                    // Collections whose elements are not entities are element collections.
                    // List-like and array kinds get an extra event first, and every element
                    // collection also gets the general event.
                    if(isElementCollection(collectionPersister)) {
                        if(isList(collectionPersister)) {
                            sender.send(
                                    new ElementCollectionListEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        } else if(isArray(collectionPersister)) {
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
                        // A ManyToOneType element means entity elements; a one-to-many collection
                        // that is not inverse owns the association, and this branch reports it.
                        if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sender.send(
                                    new UnidirectionalOneToManyEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName()
                                    )
                            );
                        } else if (collectionPersister.isManyToMany()) {
                            // Join-table collections are split by the annotation on the owning
                            // member into true many-to-many and join-table one-to-many.
                            ManyToManyAssociationType manyToManyAssociationType =
                                    getManyToManyAssociationType(entityAttribute, collectionPersister);

                            if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // BagType is the unindexed collection type, so a many-to-many
                                // mapped as a bag raises the list event.
                                if(entityAttribute.getType() instanceof BagType) {
                                    sender.send(
                                            new ManyToManyListEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }
                                // Reported whenever the attribute's cascade style includes DELETE.
                                if(entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                    sender.send(
                                            new ManyToManyCascadeRemoveEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName()
                                            )
                                    );
                                }
                                // Only the inverse, mutable side of a many-to-many is checked for
                                // helper methods. The child class is probed first, then the
                                // parent, and the event is sent only when neither has both an
                                // add-prefixed and a remove-prefixed method for the other class;
                                // the flags reported come from the parent probe.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(
                                                    childEntityClass, parentEntityClass
                                            );

                                    if (!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(
                                                        parentEntityClass, childEntityClass
                                                );

                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {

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
                                // Join-table one-to-many is reported separately from the
                                // join-column case handled above.
                                sender.send(
                                        new UnidirectionalOneToManyJoinTableEvent(
                                                scannerContext.entityClass,
                                                entityAttribute.getName()
                                        )
                                );
                            }
                        } else if (collectionPersister.isMutable()) {
                            // Remaining mutable entity collections, which are neither a
                            // join-column owner nor a join table, are checked for helper methods
                            // on the parent class only.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                    getBidirectionalSynchronizationMethodStatus(
                                            parentEntityClass, childEntityClass
                                    );

                            // For a parent with an addComment method but no removeComment, the
                            // flags are false and true, isValid is false, and the event reports
                            // only the missing remove helper.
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

                    // Runs for every collection attribute, whichever branch above applied.
                    if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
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
     * Analyze version property mapping type.
     *
     * @param versionProperty The version property
     * @param scannerContext The scanner context
     */
    private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only standard basic types are inspected; the JDBC type code picks the event, and
                // any other code, such as SMALLINT, sends nothing.
                Type versionType = versionProperty.getType();
                if(versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                    int sqlType = sqlTypeDescriptor.getSqlType();

                    if(Types.TIMESTAMP == sqlType) {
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
     * Is Element Collection
     *
     * @param collectionPersister The collection persister
     * @return element collection flag
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        // Anything whose element type is not an entity qualifies, so basic values and embeddables
        // both count.
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        // Bag, identifier-bag and indexed list collection types all count as list-like.
        return (collectionType instanceof BagType || collectionType instanceof ListType || collectionType instanceof IdentifierBagType);
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        return (collectionPersister.getCollectionType() instanceof ArrayType);
    }

    private ToOneAssociationType getToOneAssociationType(StandardProperty entityAttribute, EntityPersister entityPersister) {
        // The cast holds because only attributes with an AssociationType reach this method.
        AssociationType associationType = (AssociationType) entityAttribute.getType();

        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            // A many-to-one flagged as a logical one-to-one is the owning side of a one-to-one;
            // when the entity's identifier generator is not a ForeignGenerator, it does not share
            // the target's primary key.
            if(manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                }
                ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                // With a ForeignGenerator, a matching property name or a reference to the target's
                // primary key counts as a shared key. A generator on property post and an
                // attribute named post yields ONE_TO_ONE_WITH_MAPS_ID, while a logical one-to-one
                // matching neither test falls through to MANY_TO_ONE.
                if (foreignGenerator.getPropertyName().equals(entityAttribute.getName()) ||
                        manyToOneType.isReferenceToPrimaryKey()) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
            return ToOneAssociationType.MANY_TO_ONE;
        }

        if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            if(oneToOneType.isOneToOne()) {
                // The annotation is read from whichever member backs the property, a field or a
                // getter method; any other member, or a missing annotation, leaves the result
                // NOT_AVAILABLE.
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);
                OneToOne oneToOneAnnotation = null;
                if (entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if(entityAttributeMember instanceof Method)  {
                    Method entityAttributeMethod = (Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }

                if(oneToOneAnnotation != null) {
                    // An empty mappedBy means this side owns the association and yields
                    // ONE_TO_ONE_WITH_MAPS_ID; a value such as mappedBy post makes it
                    // PARENT_SIDE_ONE_TO_ONE.
                    return oneToOneAnnotation.mappedBy().isEmpty() ? ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID : ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        // A one-to-many collection that is not inverse is managed from the parent side itself
        // rather than through the child's mapping.
        return (collectionPersister.isOneToMany() && !collectionPersister.isInverse());
    }

    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // batchSize is read by name from the collection persister and unboxed; sizes of 0
                // or 1 return false, while 10 returns true.
                int batchSize = (Integer) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
                if(batchSize > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // The subselect flag is asked of the collection persister resolved through the
                // association, which must be an AbstractCollectionPersister; any other joinable
                // returns false.
                if(collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }
        return false;
    }

    private ManyToManyAssociationType getManyToManyAssociationType(StandardProperty entityAttribute, CollectionPersister collectionPersister) {
        // An inverse join-table collection is always classed as MANY_TO_MANY without reading
        // annotations.
        if(collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The member is resolved against the collection's owning entity persister, not the
        // persister of the entity being scanned.
        Member entityAttributeMember = getEntityAttributeMember(
                entityAttribute, collectionPersister.getOwnerEntityPersister()
        );

        if (entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field) entityAttributeMember;

            if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if(entityAttributeMember instanceof Method)  {
            Method entityAttributeMethod = (Method) entityAttributeMember;

            if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }
        // When the member carries neither annotation, or is neither a field nor a method, the
        // default is MANY_TO_MANY.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
        // Finds the property's index in the entity metamodel by name and asks the POJO tuplizer's
        // getter at that index for its underlying Field or Method; the name must be a mapped
        // property of that persister.
        EntityTuplizer entityTuplizer = entityPersister.getEntityMetamodel().getTuplizer(EntityMode.POJO);
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            Class thisEntityClass, Class thatEntityClass) {
        // Each flag is true when ReflectionUtils returns an empty list for the prefix on
        // thisEntityClass relative to thatEntityClass, so true means the method is missing.
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(
                        thisEntityClass, "add", thatEntityClass
                ).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(
                        thisEntityClass, "remove", thatEntityClass
                ).isEmpty()
        );
    }

    private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
        // Relies on the sample instance built by the context; if the class could not be
        // instantiated, or no field carries the attribute's name, the result is false.
        Object entity = scannerContext.entity;
        if(entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if(attributeField != null) {
                // A null value right after construction means the collection field is not
                // initialized by its declaration or constructor.
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if(attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The {@code SignatureEqualityAware} signature.
     *
     * @return {@code SignatureEqualityAware} signature
     */
    @Override
    public final int getSignature() {
        // Returns the same constant on every call.
        return 2137312637;
    }

    /**
     * Holds the result of probing one class for add and remove helper methods; both flags mean
     * missing, so isValid is true only when both methods were found.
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
     * Classifies a non-inverse join-table collection by the annotation on its owning member.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Result of getToOneAssociationType; NOT_AVAILABLE covers collections and one-to-ones without
     * a readable OneToOne annotation.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * The {@code ScannerContext} represents all the contextual metadata required to analyze
     * the Hibernate mapping model.
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        /**
         * The mapped POJO class, used both as the event subject and for reflection on fields and
         * instrumentation.
         */
        private final Class entityClass;
        /**
         * Sample instance created once per entity, or null when instantiation fails; only the
         * null-collection check uses it.
         */
        private final Object entity;
        /**
         * Mutable counters shared by all attribute Actions of one entity and read afterwards by
         * postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        /**
         * Derives every field from the persister, so one context fully describes a single entity.
         */
        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass(EntityMode.POJO);
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        static class AssociationInfo {
            /**
             * The many-to-one associations count.
             */
            private int manyToOneCount;

            /**
             * The one-to-one associations without {@code MapsId} annotation.
             */
            private int oneToOneWithoutMapsIdCount;

            /**
             * True once any many-to-one or any non-MapsId one-to-one was counted; with both counts
             * at 0 it is false and no locking event is sent.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }
}
