/*
 * Walks every entity persister of a Hibernate 3.6 session factory and sends an event for each
 * mapping choice it can recognize. For each entity, `scan` builds a `ScannerContext` and runs
 * checks in a fixed order: inheritance, identifier generation, each attribute (with the version
 * attribute checked again), and a final check that needs whole-entity totals. Each check wraps its
 * work in an `Action` handed to the inherited executor, and nested checks submit their own
 * `Action`s. Private Hibernate state that has no public getter is read by field name through
 * `ReflectionUtils`. Every event passes through `sendEvent`, which adds the entity name when the
 * entity class alone cannot tell entities apart.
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
 * {@link Hibernate36MappingScanner} - Mapping scanner for Hibernate 3.6.
 *
 */
public final class Hibernate36MappingScanner extends AbstractHibernate36Scanner {

    /**
     * The context is passed up unchanged; the executor, sender, dialect and session factory used
     * below all come from the superclass.
     */
    public Hibernate36MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void scan() {
        // The whole walk runs as one outer Action, and each scan method called from inside it
        // submits further Actions of its own.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Each map entry pairs an entity name with its persister, and every persister gets
                // a fresh context, so per-entity counters start at zero.
                for(Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {
                    // Building the context also tries to create one instance of the entity class,
                    // which the null-collection check reads later.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    // The attribute array excludes the identifier, which scanEntityIdentifier has
                    // already handled.
                    StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    // The counter i holds the attribute's position in the array so that it can be
                    // compared with the persister's version property index. For example, if the
                    // version attribute is the third property, it is scanned a second time when i
                    // is 2.
                    int i = 0;
                    for(StandardProperty entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);

                        // The version attribute still gets the general attribute scan above;
                        // scanVersionProperty only adds version-specific events.
                        if(scannerContext.entityPersister.getVersionProperty() == i) {
                            scanVersionProperty(entityAttribute, scannerContext);
                        }
                        i++;
                    }
                    // Runs after the attribute loop because it reads the to-one counters that the
                    // association scans increment.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    @Override
    public final int getSignature() {
        // A fixed constant returned as is, identical on every call.
        return -173352958;
    }

    /**
     * Get Map of EntityName-EntityPersister pair.
     * @return {@code Map} with EntityName-EntityPersister pair
     */
    private Map<String, EntityPersister> getEntityPersisters() {
        // The session factory keeps its persister map in a private field, so the map is read
        // reflectively by name and cast unchecked to the expected key and value types.
        return (Map) ReflectionUtils.getFieldValue(getSessionFactory(), "entityPersisters");
    }

    /**
     * Scan entity for inheritance related events.
     * @param scannerContext Scanner context with information about entity that is going to be scanned
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        // Only two persister kinds produce events here; any other persister, such as a
        // joined-table one, passes through silently.
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;

                // A union-subclass persister backs table-per-class inheritance, and the event
                // fires only when the hierarchy actually spans several tables.
                if(entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    if(unionSubclassEntityPersister.isMultiTable()) {
                        sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Comparing root name with own name limits the event to the root entity, so
                    // subclasses that share the single table do not each report the same
                    // discriminator. A root whose discriminator is mapped as a string type
                    // triggers it; an integer or char discriminator does not.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())
                            && singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {
                        sendEvent(scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                    }
                }
            }
        });
    }

    /**
     * Scan entity identifier and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.identifier} based events.
     * @param scannerContext Scanner context with information about entity that is going to be scanned
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        // Composite generators wrap one generator per generated component property, so they are
        // unpacked first and each inner generator is then scanned like a basic one.
        EntityPersister entityPersister = scannerContext.entityPersister;

        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A composite generator also triggers a primitive-type check on every component property.
        if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Scan basic identifier generator and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.identifier}
     * based events.
     * @param identifierGenerator Identifier generator that is going to be scanned
     * @param identifierPropertyName Identifier property name
     * @param scannerContext Scanner context with information about entity that is going to be scanned
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator,
                                              final String identifierPropertyName, final ScannerContext scannerContext) {
        // The branches are exclusive and ordered from most to least specific. The hilo generators
        // are tested before the legacy TableGenerator because TableHiLoGenerator extends it and
        // would otherwise be caught by the plainer branch.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Post-insert generators obtain the id from the database after the INSERT.
                // IDENTITY gets its own event, which also records whether the dialect could have
                // used sequences instead.
                if(identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if(identifierGenerator instanceof IdentityGenerator) {
                        sendEvent(scannerContext, new IdentityGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                            identifierGenerator.getClass().getSimpleName(), dialect.supportsSequences()));
                    } else {
                        sendEvent(scannerContext, new PostInsertGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                            identifierGenerator.getClass().getSimpleName()));
                    }
                } else if(identifierGenerator instanceof SequenceStyleGenerator) {
                    // On a dialect without sequences, a sequence-style generator falls back to a
                    // table, so it is reported as a table generator with the sequence flag set to
                    // false.
                    if(!dialect.supportsSequences()) {
                        sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, false));
                    }
                    // The optimizer is checked in every case, because a pooled or hilo optimizer
                    // is configured independently of the sequence-versus-table choice.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if(identifierGenerator instanceof TableGenerator) {
                    // The enhanced table generator always reports a table event, carrying whether
                    // the dialect offers sequences as an alternative.
                    sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                            dialect.supportsSequences()));
                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if(identifierGenerator instanceof MultipleHiLoPerTableGenerator
                        || identifierGenerator instanceof TableHiLoGenerator) {
                    // Legacy hilo generators are both table-backed and hilo-optimized, so two
                    // events are sent for the same identifier.
                    sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                        dialect.supportsSequences()));
                    sendEvent(scannerContext, new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName()));
                } else if(identifierGenerator instanceof org.hibernate.id.TableGenerator) {
                    sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                        dialect.supportsSequences()));
                }

                // The primitive-identifier check runs whatever the generator is, using the POJO
                // tuplizer's getter for the identifier.
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                // A null getter means there is no single identifier accessor to inspect, so the
                // check is skipped rather than failing.
                if(identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();
                    // A primitive id type such as `long` cannot hold null, so it is reported. A
                    // wrapper such as `Long` passes.
                    if(identifierClass.isPrimitive()) {
                        sendEvent(scannerContext, new PrimitiveIdentifierEvent(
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
     * Scan composite identifier generator and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.identifier}
     * based events.
     * @param identifierGenerator Identifier generator that is going to be scanned
     * @param scannerContext Scanner context with information about entity that is going to be scanned
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator,
                                                  final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // The tuplizer is fetched up front because the IdClass-style mapper type further
                // down is read from it.
                EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);

                // The generation plans live in a private field. If the field is absent or null,
                // the sub-generator scan is skipped and only the primitive checks below run.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List) ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
                if(generationPlans != null) {
                    for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Each plan holds an inner generator and a setter that writes the
                        // generated value into the composite key. The setter's method name serves
                        // as the property name in the events.
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                        // A plan missing either part is skipped silently instead of being scanned
                        // with incomplete data.
                        if(subGenerator != null && injector != null) {
                            scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                        }
                    }
                }

                // The component type is chosen in two steps. The embedded identifier's type comes
                // first, and a mapper type found later replaces it, so the IdClass-style mapping
                // wins when both exist.
                ComponentType componentType = null;

                // When the identifier property's type is not a component, this step leaves
                // componentType null and only the mapper check below can supply one.
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if(identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                // Only AbstractEntityTuplizer exposes the identifier mapper type, so other
                // tuplizers keep whatever the identifier property provided.
                if(entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if(identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }

                // If neither source produced a component, no property-level primitive check is
                // possible and nothing more happens.
                if(componentType != null) {
                    // The component's own POJO tuplizer supplies getters by property index, the
                    // same index getPropertyIndex returns for each name.
                    ComponentTuplizer componentTuplizer = (ComponentTuplizer) componentType.getTuplizerMapping().getTuplizer(EntityMode.POJO);
                    String[] componentProperties = componentType.getPropertyNames();
                    for(String componentProperty : componentProperties) {
                        // Mapping name to index and back to a getter keeps the event keyed by the
                        // component property name instead of by position.
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
                        // Properties without a getter are skipped. For each property that has one,
                        // a primitive return type such as `int` produces one event per offending
                        // key part.
                        if(compositeIdentifierGetter != null) {
                            Class identifierClass = compositeIdentifierGetter.getReturnType();
                            if(identifierClass.isPrimitive()) {
                                sendEvent(scannerContext, new PrimitiveIdentifierEvent(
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
     * Scan sequence based optimizer and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.identifier} based events.
     * @param identifierOptimizer {@link Optimizer} that is going to be scanned
     * @param scannerContext Scanner context with information about entity that is going to be scanned
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        // Only the optimizer's class is inspected, so pooled or no-op optimizers, and a null
        // optimizer, send nothing.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Both the current hilo optimizer and the legacy hilo algorithm count as hilo, and
                // both report the entity's identifier property name.
                if(identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer
                        || identifierOptimizer instanceof OptimizerFactory.LegacyHiLoAlgorithmOptimizer) {
                    sendEvent(scannerContext, new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName()));
                }
            }
        });
    }

    /**
     * Scan entity attribute and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.association},
     * {@link io.hypersistence.optimizer.hibernate.event.mapping.association.fetching} and
     * {@link io.hypersistence.optimizer.hibernate.event.mapping.basic} based events.
     * @param entityAttribute Standard property
     * @param scannerContext Scanner context with information about attribute that is going to be scanned
     */
    private void scanEntityAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        // Every type implementing AssociationType, which covers both to-one and collection types,
        // takes the association path. Everything else, including components, takes the basic path.
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                // The two paths never both run for one attribute.
                if(attributeType instanceof AssociationType) {
                    scanEntityBasedAssociationAttribute(entityAttribute, scannerContext);
                } else {
                    scanEntityBasedBasicAttribute(entityAttribute, scannerContext);
                }
            }
        });
    }

    /**
     * Scan entity based basic attribute and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.basic} based events.
     * @param entityAttribute Standard property
     * @param scannerContext Scanner context with information about attribute that is going to be scanned
     */
    private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        // Only two basic cases are checked: an enum mapped through a custom type, and a
        // large-object column. Any other basic type sends nothing.
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();

                    // Enums are wrapped as a CustomType around Hibernate's EnumType user type, so
                    // the user type is unwrapped before its SQL type is checked.
                    if(attributeType instanceof CustomType) {
                        UserType userType = ((CustomType) attributeType).getUserType();
                        if(userType instanceof EnumType) {
                            EnumType enumType = (EnumType) userType;
                            int[] sqlTypes = enumType.sqlTypes();
                            // Only the first SQL column type is read, because an enum maps to a
                            // single column. VARCHAR there means the enum is stored by name rather
                            // than by ordinal.
                            if(Types.VARCHAR == sqlTypes[0]) {
                                sendEvent(scannerContext, new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
                            }
                        }
                    } else if(isLobType(attributeType)) {
                        // Lazy large columns are not loaded with the entity, so only eagerly
                        // loaded LOBs are reported.
                        if(!entityAttribute.isLazy()) {

                            // Updatability and dynamic update are passed along because together
                            // they decide whether the large column is rewritten on every UPDATE.
                            boolean updatable = entityAttribute.isUpdateable();
                            boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

                            sendEvent(scannerContext, new LargeColumnEvent(scannerContext.entityClass, entityAttribute.getName(), updatable, dynamicUpdate));
                        }
                    }
            }
        });
    }

    /**
     * Check entity state for certain events and emit them after scanning entity.
     * @param scannerContext Scanner context with information about entity that is scanned
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // The check uses isAssignableFrom so that SQL Server dialect subclasses also qualify. With
        // any other dialect this method sends nothing.
        if(SQLServerDialect.class.isAssignableFrom(dialect.getClass())) {
            // Reports only when the entity has at least one foreign-key-style to-one and updates
            // are not dynamic. For example, 2 many-to-one and 0 one-to-one-without-MapsId with
            // dynamic update off sends an event carrying 2 and 0.
            if(scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() && !scannerContext.entityMetamodel.isDynamicUpdate()) {
                sendEvent(scannerContext, new SqlServerForeignKeyLockingEvent(scannerContext.entityClass,
                    scannerContext.associationInfo.manyToOneCount, scannerContext.associationInfo.oneToOneWithoutMapsIdCount));
            }
        }
    }

    /**
     * Check if the provided type is LOB based.
     * @param attributeType {@link Type} that is going to be checked
     * @return true if column is BLOB, CLOB or VARBINARY based, false otherwise
     */
    private boolean isLobType(Type attributeType) {
        // Types outside AbstractStandardBasicType, such as custom user types, have no SQL type
        // descriptor to read and count as non-LOB.
        if(attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
            // The decision rests on the descriptor class, not on the Java type, so a byte array
            // mapped to VARBINARY counts here just like a BLOB or CLOB.
            if(sqlTypeDescriptor instanceof BlobTypeDescriptor || sqlTypeDescriptor instanceof ClobTypeDescriptor
                    || sqlTypeDescriptor instanceof VarbinaryTypeDescriptor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scan {@link javax.persistence.ManyToOne}, {@link OneToOne}, {@link OneToMany} and {@link ManyToMany} association based attributes
     * and emit {@link io.hypersistence.optimizer.hibernate.event.mapping.association} based events.
     * @param entityAttribute Standard property
     * @param scannerContext Scanner context with information about attribute that is going to be scanned
     */
    private void scanEntityBasedAssociationAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // A JOIN fetch mode already means eager fetching, and the entity-type refinements
                // below are then skipped.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                Type associationType = entityAttribute.getType();

                // Collections are judged by fetch mode alone. To-one associations get two extra
                // eagerness checks.
                if(!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // The entity type keeps its eager flag in a private field, which is read
                    // reflectively and replaces the initial false.
                    eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

                    // The target entity's persister is looked up because a target that cannot be
                    // proxied has to be loaded immediately, whatever the association says.
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if(joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        // A non-lazy target entity forces eager loading even when the association
                        // itself is lazy.
                        if(!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }

                // At most one eager-fetching event is sent per attribute, however many of the
                // three conditions held.
                if(eagerFetching) {
                    sendEvent(scannerContext, new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                // The batch and subselect checks return false for to-one types, so only
                // collections can produce these two events.
                if(usesBatchFetch(entityAttribute, scannerContext)) {
                    sendEvent(scannerContext, new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sendEvent(scannerContext, new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }

                // Collection types come back as NOT_AVAILABLE, so they fall through every to-one
                // branch to the collection branch below.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute, scannerContext.entityPersister);

                // The to-one kinds found here feed the per-entity counters that postScanEntity
                // reads. ONE_TO_ONE_WITH_MAPS_ID has no branch and sends nothing.
                if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sendEvent(scannerContext, new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName()));
                    // One-to-one associations without MapsId are both reported right away and
                    // counted for the SQL Server locking check.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {

                    // Many-to-one sends no event of its own and only raises the counter used by
                    // the SQL Server check.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The mappedBy side of a one-to-one can only be lazy when the entity is
                    // bytecode-instrumented and the association skips the proxy, so both
                    // conditions are read.
                    boolean enhancedForLazyLoading = FieldInterceptionHelper.isInstrumented(scannerContext.entityClass);
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");
                    // Reports unless both hold. For example, instrumented true with unwrapProxy
                    // false still sends the event, carrying both flags.
                    if(!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sendEvent(scannerContext, new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy));
                    }
                } else if(entityAttribute.getType().isCollectionType()) {
                    // The collection's role string is the key for its persister in the session
                    // factory.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    // The collection persister supplies the inverse flag, the element type and the
                    // mutability used by the checks below.
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getCollectionPersister(collectionType.getRole());
                    // Extra-lazy collections are reported before the element/entity split, so both
                    // kinds can produce this event.
                    if(collectionPersister.isExtraLazy()) {
                        sendEvent(scannerContext, new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }
                    // Collections of basic or embeddable values go one way and entity collections
                    // the other; the two branches are exclusive.
                    if(isElementCollection(collectionPersister)) {
                        // Bag, list and id-bag value collections produce the list event and arrays
                        // produce the array event; a set or map produces neither of the two.
                        if(isList(collectionPersister)) {
                            sendEvent(scannerContext, new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName()));
                        } else if(isArray(collectionPersister)) {
                            sendEvent(scannerContext, new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                        // Every element collection also gets the generic event, so a list of
                        // values produces two events.
                        sendEvent(scannerContext, new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    } else {
                        // Only entity collections whose element type is ManyToOneType are
                        // classified further. Any other element type skips straight to the
                        // null-default check.
                        if (collectionPersister.getElementType() instanceof ManyToOneType) {
                            // A one-to-many owned by the parent with no mappedBy is reported here,
                            // before the join-table checks are reached.
                            if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                                sendEvent(scannerContext, new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName()));
                            } else if(collectionPersister.isManyToMany()) {
                                // Both true many-to-many and unidirectional one-to-many over a
                                // join table report as many-to-many, so the annotation on the
                                // attribute tells them apart.
                                ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister);
                                if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                    // A bag here is an unordered collection that allows
                                    // duplicates; with many-to-many it is reported through the
                                    // list event.
                                    if(entityAttribute.getType() instanceof BagType) {
                                        sendEvent(scannerContext, new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName()));
                                    }
                                    // Cascading delete across a many-to-many can reach entities
                                    // that other rows still reference, so that cascade is reported
                                    // separately.
                                    if(entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                                        sendEvent(scannerContext, new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName()));
                                    }

                                    // Only the mappedBy side of a mutable many-to-many is checked
                                    // for add and remove helper methods.
                                    if(collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                        Class parentEntityClass = scannerContext.entityClass;
                                        Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                        // The child class is searched first for helpers that take
                                        // the parent type. Only if that fails is the parent class
                                        // searched for helpers that take the child type.
                                        BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            // The event carries the missing flags from this second
                                            // lookup. For example, the child lacking both helpers
                                            // and the parent having add but not remove gives add
                                            // missing false and remove missing true.
                                            bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                            if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                                // The event is sent only when neither class has both
                                                // helper methods.
                                                sendEvent(scannerContext, new BidirectionalSynchronizationEvent(
                                                        scannerContext.entityClass,
                                                        entityAttribute.getName(),
                                                        childEntityClass,
                                                        bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                                        bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()));
                                            }
                                        }
                                    }
                                } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                    // A one-to-many that Hibernate models as many-to-many is a
                                    // unidirectional one-to-many over a join table and gets its
                                    // own event.
                                    sendEvent(scannerContext, new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName()));
                                }
                            } else if(collectionPersister.isMutable()) {
                                // A mutable bidirectional one-to-many reaches this branch. Unlike
                                // the many-to-many case, only the parent class is searched for
                                // helpers.
                                Class parentEntityClass = scannerContext.entityClass;
                                Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                                // A helper counts as present when the parent declares an add or
                                // remove method that takes the child type.
                                BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                    sendEvent(scannerContext, new BidirectionalSynchronizationEvent(
                                            scannerContext.entityClass,
                                            entityAttribute.getName(),
                                            childEntityClass,
                                            bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                            bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()));
                                }
                            }
                        }
                    }

                    // Runs for every collection whatever branch was taken above, using the field's
                    // value in the instance created when the context was built.
                    if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sendEvent(scannerContext, new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }
                }
            }
        });
    }

    /**
     * Scan version property.
     * @param versionProperty Standard property that is version property
     * @param scannerContext Scanner context with information about version attribute that is going to be scanned
     */
    private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only basic types have a single SQL type code to compare, so composite or custom
                // version types send nothing.
                Type versionType = versionProperty.getType();
                if(versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

                    // The SQL type code picks the event. TIMESTAMP and INTEGER each have a branch,
                    // -5 has its own, and any other code sends nothing.
                    int sqlType = sqlTypeDescriptor.getSqlType();
                    if(Types.TIMESTAMP == sqlType) {
                        sendEvent(scannerContext, new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName()));
                    } else if(Types.INTEGER == sqlType) {
                        sendEvent(scannerContext, new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                    } else if(-5 == sqlType) {
                        sendEvent(scannerContext, new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                    }
                }
            }
        });
    }

    /**
     * Check if collection is element or entity based.
     * @param collectionPersister that is going to be checked
     * @return true if collection is element based, false otherwise
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        // Anything but an entity element type counts as a value collection, so both basic values
        // and embeddables return true here.
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Check if collection is collection of {@link BagType}, {@link ListType} or {@link IdentifierBagType} types.
     * @param collectionPersister that is going to be checked
     * @return true if collection is of types described earlier, false otherwise
     */
    private boolean isList(CollectionPersister collectionPersister) {
        // A set or map collection type returns false, so it gets neither the list nor the array
        // event.
        CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType
                || collectionType instanceof ListType
                || collectionType instanceof IdentifierBagType;
    }

    /**
     * Check if collection is {@link ArrayType}.
     * @param collectionPersister that is going to be checked
     * @return true if collection is array based, false otherwise
     */
    private boolean isArray(CollectionPersister collectionPersister) {
        // Used only after isList has failed, so a collection is never both list-like and an array.
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Return type of to-one relationship.
     * @param entityAttribute {@link StandardProperty}
     * @param entityPersister that represent entity that is going to be checked
     * @return one of the possible to-one relationships
     */
    private ToOneAssociationType getToOneAssociationType(StandardProperty entityAttribute, EntityPersister entityPersister) {
        // The cast holds because this method is reached only from the association path, which
        // already requires an AssociationType.
        AssociationType associationType = (AssociationType) entityAttribute.getType();

        // Hibernate maps an owning-side one-to-one as a ManyToOneType flagged as logically
        // one-to-one, so that flag separates real many-to-one from owning one-to-one.
        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;

            // Only logical one-to-ones go through the MapsId test; a plain many-to-one skips
            // straight to MANY_TO_ONE.
            if(manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
                // Without a ForeignGenerator the child's primary key is not taken from the parent,
                // so the one-to-one carries its own foreign key column.
                if(!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                }

                ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                // Counts as MapsId-style when the foreign generator derives the id from this very
                // attribute, or when the association refers to the target's primary key.
                if(foreignGenerator.getPropertyName().equals(entityAttribute.getName()) || manyToOneType.isReferenceToPrimaryKey()) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }

            // A logical one-to-one that passes neither MapsId test lands here too. It is counted
            // as many-to-one and gets no one-to-one event.
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            // A OneToOneType that is not actually one-to-one, and any other association type, ends
            // up NOT_AVAILABLE.
            if(oneToOneType.isOneToOne()) {
                // The Java annotation is read from the field or getter, because the Hibernate type
                // does not say which side declares mappedBy.
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);

                OneToOne oneToOneAnnotation = null;
                // Field access and property access expose the member differently, so each case
                // reads the annotation from its own kind of member.
                if(entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field) entityAttributeMember;

                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if(entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method) entityAttributeMember;

                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }

                // A OneToOneType whose member carries no OneToOne annotation, for example one
                // mapped in XML, falls through to NOT_AVAILABLE.
                if(oneToOneAnnotation != null) {
                    // A non-empty mappedBy, such as "post", marks the parent side. An empty
                    // mappedBy counts as the MapsId-style side.
                    return !oneToOneAnnotation.mappedBy().isEmpty() ? ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE
                            : ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * Check if {@link javax.persistence.OneToMany} is unidirectional.
     * @param collectionPersister that is going to be checked
     * @return true if collection is a unidirectional one-to-many with join column, false otherwise
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        // A one-to-many with no mappedBy (not inverse) is owned by the parent and is maintained
        // through the child's join column.
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
    }

    /**
     * Check if collection uses batch fetching.
     * @param entityAttribute {@link StandardProperty}
     * @param scannerContext Scanner context with information about attribute that is going to be scanned
     * @return true if collection uses batch fetching, false otherwise
     */
    private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        // The cast holds because only association attributes reach this method; to-one types fail
        // the collection check and return false.
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            // For a collection type the associated joinable is its collection persister, which
            // holds the configured batch size.
            Joinable joinable = associationType.getAssociatedJoinable((SessionFactoryImplementor) scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // The batch size sits in a private field. A value of 1 means no batching, so for
                // example a batch size of 10 returns true while 1 returns false.
                int batchSize = (Integer) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
                if(batchSize > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if collection uses sub select fetching.
     * @param entityAttribute {@link StandardProperty}
     * @param scannerContext Scanner context with information about attribute that is going to be scanned
     * @return true if collection uses sub select fetching, false otherwise
     */
    private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
        // Follows the same path as usesBatchFetch, but reads the persister's public subselect flag
        // instead of a private field.
        AssociationType associationType = (AssociationType) entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable((SessionFactoryImplementor) scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                // True when the collection is loaded by re-running the owner query as a subquery;
                // to-one attributes never reach this flag.
                if(collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Return type of {@link javax.persistence.ManyToMany} relationship.
     * @param entityAttribute {@link StandardProperty}
     * @param collectionPersister to use
     * @return one of the possible {@link javax.persistence.ManyToMany} relationships
     */
    private ManyToManyAssociationType getManyToManyAssociationType(StandardProperty entityAttribute, CollectionPersister collectionPersister) {
        // An inverse collection is the mappedBy side, so it is treated as many-to-many without
        // reading any annotation.
        if(collectionPersister.isInverse()) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The member is resolved through the collection's owner persister, which holds the
        // attribute's getter.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute, collectionPersister.getOwnerEntityPersister());
        if(entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field) entityAttributeMember;

            // OneToMany is tested before ManyToMany on each kind of member, so the unidirectional
            // join-table case is recognized first.
            if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            }

            if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if(entityAttributeMember instanceof Method) {
            Method entityAttributeMethod = (Method) entityAttributeMember;

            if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            }

            if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        // When no annotation is found, for example with XML mappings, the default is plain
        // many-to-many.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Get entity class level attribute member.
     * @param entityAttribute {@link StandardProperty}
     * @param entityPersister to use
     * @return {@link Member} that represent entity attribute
     */
    private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
        // The POJO tuplizer's getters are indexed by property position, so the index is looked up
        // by name before fetching the getter.
        EntityTuplizer entityTuplizer = entityPersister.getEntityMetamodel().getTuplizer(EntityMode.POJO);
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        // The getter's member is a Field for field access and a Method for property access;
        // callers branch on both.
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Check if {@link javax.persistence.ManyToOne}, {@link javax.persistence.OneToOne} or {@link javax.persistence.ManyToMany}
     * attribute containg collection have bidirectional support.
     * @param thisEntityClass that represent one side of relationship
     * @param thatEntityClass that represent other side of relationship
     * @return status of bidirectional relationship {@link BidirectionalSynchronizationMethodStatus}
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        // Each flag is true when the lookup returns an empty list. For example, an addComment
        // method but no removeComment gives add missing false and remove missing true, which
        // isValid treats as invalid.
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Check if collection is null by default based on entity instance.
     * @param entityAttribute {@link StandardProperty}
     * @param scannerContext Scanner context with information about attribute that is going to be scanned
     * @return true if collection is null by default based on entity instance
     */
    private boolean isCollectionNullByDefault(StandardProperty entityAttribute, ScannerContext scannerContext) {
        // A null instance means the entity class could not be instantiated up front, so no default
        // value can be checked and the result is false.
        Object entity = scannerContext.entity;
        if(entity != null) {
            // The field is looked up by attribute name. If no field has that name, as can happen
            // with property access, the result is false.
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if(attributeField != null) {
                // The value read is the one left by constructing the instance, which shows whether
                // the collection field starts out as null.
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if(attributeDefaultValue == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Type of {@link javax.persistence.ManyToMany} association.
     */
    private enum ManyToManyAssociationType {
        /**
         * Only used to tell a join-table one-to-many from a true many-to-many.
         */
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Type of to-one relationship.
     */
    private enum ToOneAssociationType {
        /**
         * Result of getToOneAssociationType; NOT_AVAILABLE covers collections and any one-to-one
         * that cannot be classified.
         */
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Status of bidirectional attribute link.
     */
    private static final class BidirectionalSynchronizationMethodStatus {
        /**
         * True when the owning class has no add method taking the other side's type.
         */
        private final boolean addMethodMissing;
        private final boolean removeMethodMissing;

        /**
         * Both flags are fixed at construction, so a status object never changes after a lookup.
         */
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
         * Check if bidirectional link is valid.
         * @return true if bidirectional link is valid, false otherwise
         */
        boolean isValid() {
            // Both helpers must be present; one missing method makes the link invalid.
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Context with information about entity that is going to be scanned.
     */
    private static final class ScannerContext {
        /**
         * Kept so collection persisters and joinables can be looked up without going back to the
         * scanner.
         */
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * A sample instance built once per entity, or null when it could not be created; only the
         * null-collection check reads it.
         */
        private final Object entity;
        /**
         * The reference is final but the counters inside are mutated while the attributes are
         * scanned and read afterwards by postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        /**
         * Everything is derived from the one persister, so a context always describes a single
         * entity.
         */
        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            // The POJO mapped class is the class used for every event and every reflective lookup
            // on this entity.
            this.entityClass = (Class) entityPersister.getMappedClass(EntityMode.POJO);
            // Construction is attempted once here instead of once per collection attribute.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Information about association mappings for certain entity.
         */
        static class AssociationInfo {
            /**
             * Incremented for every to-one classified as MANY_TO_ONE, including logical
             * one-to-ones that failed the MapsId test.
             */
            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either counter is positive; for example 0 many-to-one and 1
             * one-to-one without MapsId gives true.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Send event through the sender.
     * @param scannerContext Context with information about entity that is going to be scanned
     * @param event that is going to be send
     */
    private void sendEvent(ScannerContext scannerContext, Event event) {
        // Only entity mapping events carry an entity class, so other events are sent unchanged.
        if(event instanceof EntityMappingEvent) {
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
            // When the entity class is Map, the class alone cannot tell dynamic entities apart, so
            // the persister's entity name is written into the event's entityName field.
            if(entityMappingEvent.getEntityClass() == Map.class) {
                ReflectionUtils.setFieldValue(entityMappingEvent, "entityName", scannerContext.entityPersister.getEntityName());
            }
        }

        // Every event built in this scanner is handed to the inherited sender here, whatever its
        // kind.
        sender.send(event);
    }
}
