/*
 * Walks every entity persister of the Hibernate session factory and inspects its mapping metadata:
 * inheritance strategy, natural-id caching, identifier generator and identifier type, each
 * non-identifier attribute, and the version column. Each mapping pattern it recognizes is sent as
 * an event through the inherited sender. Each entity gets its own ScannerContext, which holds the
 * persister, metamodel, mapped class, a sample instance built by reflection and two association
 * counters. Association checks increment those counters, and postScanEntity, called after the
 * attribute loop, reads them. Most checks are wrapped in Action objects handed to the inherited
 * executor, and the helper predicates classify collections and to-one associations using Hibernate
 * types, private fields read by reflection and JPA annotations on the attribute's member.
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
 * Provides analyze for model mapping.
 */

public final class Hibernate52MappingScanner extends AbstractHibernate52Scanner {

    /**
     * All configuration is kept by the superclass; this class declares no instance fields of its
     * own.
     */
    public Hibernate52MappingScanner(ConfigContext configContext) {
        super(configContext);
    }

    @Override
    public final int getSignature() {
        return 2137312637;
    }

    @Override
    public final void scan() {
        // The whole scan is submitted as one Action, and inside it each entity's separate checks
        // are submitted to the executor again as their own Actions.
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Only the persister of each metamodel entry is used; the entity-name key is
                // ignored.
                for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getMetamodel().entityPersisters().entrySet()) {
                    // A fresh context per entity starts both association counters at zero, so
                    // counts from one entity never carry into the next one's SQL Server check.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                    // Entity-level checks come first; the identifier is handled separately because
                    // getProperties below yields only non-identifier attributes.
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();

                    for(NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Must follow the attribute loop, because it reads manyToOneCount and
                    // oneToOneWithoutMapsIdCount, which scanEntityBasedAssociationAttribute
                    // increments for this context.
                    postScanEntity(scannerContext);
                }
            }
        });
    }

    /**
     * Reports table-per-class hierarchies that span several tables and string discriminators on
     * the root of single-table hierarchies; any other persister type sends nothing.
     */
    private void scanEntityInheritance(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                //TABLE_PER_CLASS
                if(entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    // A union-subclass persister is reported only when isMultiTable is true.
                    if(unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(
                            new TablePerClassInheritanceEvent(scannerContext.entityClass)
                        );
                    }
                //SINGLE_TABLE
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Comparing the root entity name with this entity's name limits the event to
                    // the hierarchy root, so a root with two subclasses produces one
                    // StringDiscriminatorTypeEvent, not three.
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

    private void scanEntityCache(final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;

                // Fires only for an entity that declares a natural identifier while its persister
                // has no natural-id cache; entities without a natural id are skipped.
                if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sender.send(
                        new NaturalIdCacheEvent(scannerContext.entityClass)
                    );
                }
            }
        });
    }

    /**
     * Runs directly rather than through the executor, because each branch submits its own Action;
     * it only picks between the composite and the single-generator path.
     */
    private void scanEntityIdentifier(final ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        // A composite generator has its nested generators inspected one by one. Every other
        // generator, including a null one, takes the basic path, where no instanceof test matches
        // null but the primitive-identifier check still runs.
        if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Classifies one identifier generator and then checks whether the identifier getter returns a
     * primitive. It is also called once per composite sub-generator, with the injector's method
     * name passed as the property name.
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if(identifierGenerator instanceof AbstractPostInsertGenerator) {
                    // IdentityGenerator is itself an AbstractPostInsertGenerator, so it must be
                    // tested inside that branch to get its own event, which also carries whether
                    // the dialect supports sequences.
                    if(identifierGenerator instanceof IdentityGenerator) {
                        sender.send(
                            new IdentityGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(), dialect.supportsSequences()
                            )
                        );
                    } else {
                        // Any other post-insert generator is reported under its simple class name.
                        sender.send(
                            new PostInsertGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName()
                            )
                        );
                    }
                } else if(identifierGenerator instanceof SequenceStyleGenerator) {
                    // When the dialect lacks sequences, a sequence-style generator is reported as
                    // a table generator; false is passed because, in this branch, sequence support
                    // is known to be absent.
                    if(!dialect.supportsSequences()) {
                        sender.send(
                            new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, false)
                        );
                    }

                    // The optimizer is checked for hi/lo whether or not the table event above was
                    // sent.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if(identifierGenerator instanceof TableGenerator) {
                    // A TableGenerator is reported every time, together with the dialect's
                    // sequence support, so the event can tell whether sequences were available.
                    sender.send(
                        new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences())
                    );

                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }

                // This check runs for every generator type, even when no generator branch above
                // matched. It uses the entity's own identifier getter and the persister's
                // identifier property name, not the generator or the property name passed in.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                org.hibernate.property.access.spi.Getter identifierGetter = entityTuplizer.getIdentifierGetter();

                // Without an identifier getter nothing is reported.
                if (identifierGetter != null) {
                    Class identifierClass = identifierGetter.getReturnType();

                    // For example, an id declared as long has long.class as its return type, which
                    // isPrimitive, so an event is sent; an id declared as Long sends nothing.
                    if (identifierClass.isPrimitive()) {
                        sender.send(
                            new PrimitiveIdentifierEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName(), identifierClass)
                        );
                    }
                }
            }
        });
    }

    /**
     * Works in two passes: each nested sub-generator goes through scanBasicIdentifierGenerator,
     * then every property of the identifier component is checked for a primitive type.
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                    // generationPlans is a private field of the generator read by reflection; when
                    // the read yields null, the sub-generator pass is skipped entirely.
                    List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List) ReflectionUtils.getFieldValueOrNull(
                        identifierGenerator, "generationPlans"
                    );

                    if(generationPlans != null) {
                        for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                            IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                            Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                            // A plan is scanned only when both its sub-generator and its injector
                            // could be read; the injector's method name then stands in as the
                            // property name in any events.
                            if (subGenerator != null && injector != null) {
                                scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                            }
                        }
                    }

                    // Stays null unless one of the two checks below finds a component type, in
                    // which case the per-property pass is skipped.
                    ComponentType componentType = null;

                    IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                    if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                        componentType = (ComponentType) identifierProperty.getType();
                    }

                    // Runs after the identifier-property check, so a component identifier mapper
                    // type exposed by the tuplizer replaces the identifier property's component
                    // type when both exist.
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

                        // Each property's getter is looked up by its index in the component; a
                        // primitive return type is reported under the component property's name,
                        // and a null getter is skipped.
                        for(String componentProperty : componentProperties) {
                            int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                            org.hibernate.property.access.spi.Getter compositeIdentifierGetter =
                                componentTuplizer.getGetter(componentPropertyIndex)
                            ;

                            if (compositeIdentifierGetter != null) {
                                Class identifierClass = compositeIdentifierGetter.getReturnType();

                                if (identifierClass.isPrimitive()) {
                                    sender.send(
                                        new PrimitiveIdentifierEvent(scannerContext.entityClass, componentProperty, identifierClass)
                                    );
                                }
                            }
                        }
                    }
                }
            }
        );
    }

    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    // Both the current and the legacy hi/lo optimizer trigger the event; any other
                    // optimizer, or a null one, sends nothing.
                    if(identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                        sender.send(
                            new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName())
                        );
                    }
                }
            }
        );
    }

    private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Association, basic and version attributes each go to their own scanner; any
                // other attribute kind is ignored.
                if(entityAttribute instanceof EntityBasedAssociationAttribute) {
                    scanEntityBasedAssociationAttribute(
                        (EntityBasedAssociationAttribute) entityAttribute, scannerContext
                    );
                } else if(entityAttribute instanceof EntityBasedBasicAttribute) {
                    scanEntityBasedBasicAttribute(
                        (EntityBasedBasicAttribute) entityAttribute, scannerContext
                    );
                } else if(entityAttribute instanceof VersionProperty) {
                    scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
                }
            }
        });
    }

    private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    // Two cases are checked: an enum stored as VARCHAR, and an eagerly loaded
                    // large-object column.
                    Type attributeType = entityAttribute.getType();

                    if(attributeType instanceof CustomType) {
                        UserType userType = ((CustomType) attributeType).getUserType();

                        if(userType instanceof EnumType) {
                            EnumType enumType = (EnumType) userType;
                            int sqlTypes[] = enumType.sqlTypes();

                            // Only the first column's JDBC type code is compared; any code other
                            // than Types.VARCHAR sends no event.
                            if (Types.VARCHAR == sqlTypes[0]) {
                                sender.send(
                                    new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName())
                                );
                            }
                        }
                    } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
                        // Reached only for a non-custom type that isLobType accepts and that is
                        // not lazy. The event records whether the column is updatable and whether
                        // the entity uses dynamic update.
                        boolean updatable = entityAttribute.isUpdateable();
                        boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();

                        sender.send(
                            new LargeColumnEvent(scannerContext.entityClass, entityAttribute.getName(), updatable, dynamicUpdate)
                        );
                    }
                }
            }
        );
    }

    /**
     * Called directly after the attribute loop. isAssignableFrom accepts SQLServer2005Dialect and
     * any subclass. For example, an entity with two many-to-one associations, none counted as
     * one-to-one without maps-id, and no dynamic update under such a dialect sends counts 2 and 0.
     */
    private void postScanEntity(final ScannerContext scannerContext) {
        //SQL Server foreign key locking
        if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) &&
            scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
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

    /**
     * Define if attribute type is LOB
     *
     * @param attributeType the attribute type
     */

    private boolean isLobType(Type attributeType) {
        // Only AbstractStandardBasicType is inspected, so custom, component and association types
        // return false. Besides BLOB, CLOB and NCLOB descriptors, VARBINARY and LONGNVARCHAR
        // descriptors and their subclasses also count.
        if(attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType)attributeType;
            SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();

            if(sqlTypeDescriptor instanceof BlobTypeDescriptor ||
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
     * Checks an association attribute in a fixed order: eager fetching, batch fetching, subselect
     * fetching, then either the to-one classification or, for collections, the collection-specific
     * checks and the null-default check.
     */
    private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    // A JOIN fetch mode already counts as eager; otherwise, for to-one entity
                    // types, the decision falls to the private eager field and the target entity's
                    // laziness.
                    boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                    AssociationType associationType = entityAttribute.getType();

                    if(!eagerFetching && associationType instanceof EntityType) {
                        EntityType entityType = (EntityType) associationType;
                        // Assigned rather than combined, which is correct here because
                        // eagerFetching is false whenever this branch runs.
                        eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType,"eager");

                        // The target's persister is resolved so that a non-lazy target entity
                        // forces eager fetching even when the eager field is false.
                        Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());

                        if(joinable instanceof EntityPersister) {
                            EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                            //Fetching is EAGER for non-lazy entities
                            if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                                eagerFetching = true;
                            }
                        }
                    }

                    if(eagerFetching) {
                        sender.send(
                            new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }

                    // The batch and subselect checks apply only to collections, and both events
                    // can be sent for the same attribute.
                    if(usesBatchFetch(entityAttribute, scannerContext)) {
                        sender.send(
                            new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }

                    if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                        sender.send(
                            new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName())
                        );
                    }

                    // Collections classify as NOT_AVAILABLE and reach the isCollectionType branch
                    // below; a ONE_TO_ONE_WITH_MAPS_ID result matches no branch and sends nothing.
                    ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

                    if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                        sender.send(
                            new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName())
                        );

                        // Counted so that postScanEntity can weigh this association in the SQL
                        // Server foreign-key locking check.
                        scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                    } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                        // Many-to-one associations send no event here; they only raise the counter
                        // used by postScanEntity.
                        scannerContext.associationInfo.manyToOneCount++;
                    } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                        // The event is skipped only when the entity is bytecode-instrumented and
                        // the type's private unwrapProxy flag is true. For example, instrumented
                        // true with flag false sends the event with (true, false).
                        boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                        boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType,"unwrapProxy");

                        if(!enhancedForLazyLoading || !lazyToOneNoProxy) {
                            sender.send(
                                new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy)
                            );
                        }
                    } else if (entityAttribute.getType().isCollectionType()){
                        // The collection persister is reached through the attribute's collection
                        // definition, and all remaining checks run against it.
                        CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();

                        if(collectionPersister.isExtraLazy()) {
                            sender.send(
                                new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }

                        // A list-like or array element collection gets its specific event and then
                        // also the general ElementCollectionEvent, so a List of strings yields two
                        // events.
                        if(isElementCollection(collectionPersister)) {
                            if(isList(collectionPersister)) {
                                sender.send(
                                    new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName())
                                );
                            } else if(isArray(collectionPersister)) {
                                sender.send(
                                    new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName())
                                );
                            }

                            sender.send(
                                new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                            //unidirectional One-to-Many association (without join table)
                            if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                                // Reached for an owning one-to-many without mappedBy, meaning the
                                // foreign key is a join column on the child table, not a join
                                // table.
                                sender.send(
                                    new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName())
                                );
                            } else if(collectionPersister.isManyToMany()) {
                                // A many-to-many persister can back either a true many-to-many or
                                // a one-to-many mapped through a join table, and the helper tells
                                // the two apart.
                                ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);

                                if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                    //Many-to-Many association with List
                                    if (entityAttribute.getType() instanceof BagType) {
                                        sender.send(
                                            new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName())
                                        );
                                    }

                                    //CascadeType.REMOVE on Many-to-Many
                                    if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                        sender.send(
                                            new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName())
                                        );
                                    }

                                    // Only the inverse, mutable side needs synchronization
                                    // methods. The child class is checked first for add and remove
                                    // methods taking the parent, then the parent for methods
                                    // taking the child, and the event is sent only if both checks
                                    // fail.
                                    if(collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                        Class parentEntityClass = scannerContext.entityClass;
                                        Class childEntityClass =  collectionPersister.getElementType().getReturnedClass();
                                        BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);

                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

                                            if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                                // The flags reported come from the second check, on
                                                // the parent class.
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
                                    // A one-to-many mapped through a join table is reported
                                    // separately from true many-to-many associations.
                                    sender.send(
                                        new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName())
                                    );
                                }
                            } else if (collectionPersister.isMutable()) {
                                // Remaining one-to-many associations, inverse or carrying
                                // mappedBy, are checked only on the parent class, for add and
                                // remove methods taking the child; immutable collections are
                                // skipped.
                                Class parentEntityClass = scannerContext.entityClass;
                                Class childEntityClass =  collectionPersister.getElementType().getReturnedClass();
                                BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);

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

                        // Runs for every collection kind, element collections included, and
                        // depends on the sample instance held in the context.
                        if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
                            sender.send(
                                new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName())
                            );
                        }
                    }
                }
            }
        );
    }

    /**
     * Encapsulate type of the many-to-many association.
     */
    private static enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY;
    }

    /**
     * ToOneAssociationType type.
     *
     * NOT_AVAILABLE - means that association is other than many-to-one or one-to-one.
     */
    private static enum ToOneAssociationType {
        /**
         * Also returned for a logical one-to-one whose ForeignGenerator names another property and
         * which does not reference the primary key.
         */
        MANY_TO_ONE,
        /**
         * No branch in scanEntityBasedAssociationAttribute handles this value, so such attributes
         * send no event and are not counted.
         */
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE;
    }

    /**
     * BidirectionalSynchronizationMethodStatus encapsulate status of one-to-many method parts: add/remove.
     */
    private static final class BidirectionalSynchronizationMethodStatus {
        /**
         * True when no matching add method was found on the inspected class.
         */
        private final boolean addMethodMissing;
        /**
         * True when no matching remove method was found on the inspected class.
         */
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

        //Defines that method is valid only in case add and remove methods are both available
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    // Only basic types are inspected, and the JDBC type code of their SQL
                    // descriptor decides which event is sent; other codes, such as SMALLINT, send
                    // nothing.
                    Type versionType = versionProperty.getType();

                    if (versionType instanceof AbstractStandardBasicType) {
                        AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                        SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                        int sqlType = sqlTypeDescriptor.getSqlType();

                        //Version column mapped to timestamp
                        if (Types.TIMESTAMP == sqlType) {
                            sender.send(
                                new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName())
                            );
                        //Version column mapped to integer
                        } else if (Types.INTEGER == sqlType) {
                            sender.send(
                                new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName())
                            );
                        //Version column mapped to long
                        } else if (Types.BIGINT == sqlType) {
                            sender.send(
                                new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName())
                            );
                        }
                    }
                }
            }
        );
    }

    /**
     * Anything whose elements are not entities counts as an element collection, for example a set
     * of strings or a list of embeddables.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        // Bags, indexed lists and identifier bags are all treated as list-like.
        return (collectionType instanceof BagType || collectionType instanceof ListType) || (collectionType instanceof IdentifierBagType);
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return (collectionType instanceof ArrayType);
    }

    /**
     * Many-to-one types are split by whether they act as a one-to-one and how the identifier is
     * derived; one-to-one types are checked for the inverse side; everything else is
     * NOT_AVAILABLE.
     */
    private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();

        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;

            // A logical one-to-one whose entity identifier is not produced by a ForeignGenerator
            // is classified as having no shared primary key.
            if (manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();

                if(!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                }

                ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;

                // The identifier counts as mapped from this association when the generator's
                // property is this association, or when the association references the primary
                // key.
                if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                    manyToOneType.isReferenceToPrimaryKey()) {
                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }

            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;

            //This is kind of reverse logicalOneToOne
            if(oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT )  {
                // The annotation is read from the getter's underlying member, which is a Field or
                // a Method; any other member kind leaves the annotation null and yields
                // NOT_AVAILABLE.
                Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
                OneToOne oneToOneAnnotation = null;

                if(entityAttributeMember instanceof Field) {
                    Field entityAttributeField = (Field)entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if(entityAttributeMember instanceof Method) {
                    Method entityAttributeMethod = (Method)entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
                }

                if(oneToOneAnnotation != null && !oneToOneAnnotation.mappedBy().isEmpty()) {
                    return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        // Treats a null or empty mappedBy alike, and requires the collection to be owning (not
        // inverse) and a one-to-many.
        return collectionPersister.isOneToMany() &&
            !collectionPersister.isInverse() &&
            StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty())
        ;
    }

    private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();

        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister)joinable;

                // A batch size of zero or less means no batch fetching; non-collection attributes,
                // and joinables that are not AbstractCollectionPersister, return false.
                if(collectionPersister.getBatchSize() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();

        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

            if(joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister)joinable;

                // Only collection attributes whose persister is subselect-loadable return true;
                // every other case returns false.
                if(collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Define many-to-many collection type to perform rules afterwards.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {
        // With no mappedBy this side owns the association and is treated as a true many-to-many
        // without further checks.
        String mappedByProperty = collectionPersister.getMappedByProperty();

        if(mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The element persister is the entity on the other side, whose collections are searched
        // for the one that maps this attribute.
        EntityPersister otherSideEntityPersister = ((BasicCollectionPersister)collectionPersister).getElementPersister();
        EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();

        // A collection on the other side whose mappedBy names this attribute, backed by the same
        // table as this attribute, confirms a true many-to-many; otherwise the loop continues.
        for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel
            .getProperties()) {
            if (otherSideAttribute.getType().isCollectionType()) {
                AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition)otherSideAttribute;
                CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();

                //other side is the mapped by for the entity association
                if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
                    //if same table names for both sides, define that is "real" many-to-many
                    String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                    String otherSideTableName = ((EntityBasedAssociationAttribute)otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();

                    if(tableName.equals(otherSideTableName)) {
                        return ManyToManyAssociationType.MANY_TO_MANY;
                    }
                }
            }
        }

        // Falls back to the JPA annotation on the member: @OneToMany means a one-to-many through a
        // join table, and @ManyToMany, no annotation or an unexpected member type all give
        // MANY_TO_MANY.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

        if(entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field)entityAttributeMember;

            if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        } else if(entityAttributeMember instanceof Method) {
            Method entityAttributeMethod = (Method)entityAttributeMember;

            if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
            } else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                return ManyToManyAssociationType.MANY_TO_MANY;
            }
        }

        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * The index is looked up in the metamodel of the attribute's source persister, not the scanned
     * context, and the getter at that index provides the Field or Method that backs the property.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());

        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Get add and remove methods status required for bidirectional syncing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        // A flag is true when no method on thisEntityClass begins with the given prefix for
        // thatEntityClass. For example, a parent with addComment but no removeComment gives
        // (false, true), which isValid rejects.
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
     * Define if collection assigned to null by default
     */
    private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        // Depends on the instance built in ScannerContext: if it could not be created, the answer
        // is false.
        Object entity = scannerContext.entity;

        if (entity != null) {
            // The field is looked up by the attribute name; if none is found, for example when the
            // property is backed by a differently named field, the answer is false.
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());

            if (attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);

                // For example, a field declared without an initializer reads as null and returns
                // true, while one initialized with a new ArrayList returns false.
                if(attributeDefaultValue == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Encapsulate context during entity scanning
     */
    private static final class ScannerContext {
        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * Sample instance used only to read default field values; it may be null.
         */
        private final Object entity;
        /**
         * Counters live for one entity's scan, because a new context is created for each
         * persister.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;

            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // Instantiation may fail, leaving entity null, which makes isCollectionNullByDefault
            // return false for every collection of this entity.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        static class AssociationInfo {
            /**
             * Incremented for each attribute classified as MANY_TO_ONE.
             */
            private int manyToOneCount;
            /**
             * Incremented for each attribute classified as ONE_TO_ONE_WITHOUT_MAPS_ID, which also
             * sends its own event.
             */
            private int oneToOneWithoutMapsIdCount;

            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                // True as soon as either count is above zero; for example, counts 0 and 1 return
                // true.
                return this.manyToOneCount > 0 || this.oneToOneWithoutMapsIdCount > 0;
            }
        }
    }
}
