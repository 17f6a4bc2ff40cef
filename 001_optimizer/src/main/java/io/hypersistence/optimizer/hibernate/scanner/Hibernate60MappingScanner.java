/*
 * Inspects every entity mapping held by a Hibernate session factory and reports mapping choices it
 * classifies as events, such as eager fetching, identity or table identifier generation, eagerly
 * loaded large columns or collections lacking synchronization methods. scan walks the entity
 * descriptors and builds one ScannerContext per entity, which carries the persister, metamodel,
 * mapped class, a sample instance and the to-one counters shared by every check for that entity.
 * Most checks are wrapped in an Action handed to the inherited executor. Every finding goes
 * through sendEvent, which fills in the entity name for map-based entities before passing the
 * event to the inherited sender. postScanEntity is called last for each entity because it reads
 * the counters that the association checks raise.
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

import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.hibernate.FetchMode;
import org.hibernate.dialect.SQLServerDialect;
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
import org.hibernate.metamodel.mapping.AttributeMapping;
import org.hibernate.metamodel.mapping.EmbeddableMappingType;
import org.hibernate.metamodel.mapping.EntityIdentifierMapping;
import org.hibernate.metamodel.mapping.NonAggregatedIdentifierMapping;
import org.hibernate.metamodel.mapping.SingularAttributeMapping;
import org.hibernate.metamodel.mapping.internal.EmbeddedIdentifierMappingImpl;
import org.hibernate.metamodel.spi.EntityRepresentationStrategy;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.collection.BasicCollectionPersister;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.persister.entity.UnionSubclassEntityPersister;
import org.hibernate.property.access.spi.Getter;
import org.hibernate.property.access.spi.PropertyAccess;
import org.hibernate.property.access.spi.Setter;
import org.hibernate.tuple.IdentifierProperty;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.hibernate.tuple.entity.EntityBasedAssociationAttribute;
import org.hibernate.tuple.entity.EntityBasedBasicAttribute;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.VersionProperty;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.ArrayType;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BagType;
import org.hibernate.type.BasicType;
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
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;
import org.hibernate.type.descriptor.jdbc.JdbcType;
import org.hibernate.type.descriptor.jdbc.LongNVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.NClobJdbcType;
import org.hibernate.type.descriptor.jdbc.VarbinaryJdbcType;
import org.hibernate.usertype.UserType;

/**
 * Uses executor, sender and dialect inherited from AbstractHibernate60Scanner and keeps no
 * per-entity state of its own; everything tied to one entity lives in a ScannerContext.
 */
public final class Hibernate60MappingScanner extends AbstractHibernate60Scanner {

    /**
     * Passes the configuration context to the base scanner; no other setup happens here.
     */
    public Hibernate60MappingScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final int getSignature() {
        // Returns a fixed constant, the same on every call; it is not derived from the mapping
        // being scanned.
        return 2137312637;
    }

    /**
     * The whole pass is wrapped in one Action. Inside it, entity descriptors are streamed from the
     * mapping metamodel and each gets its own ScannerContext, so counters and the sample instance
     * never carry over from one entity to the next.
     */
    @Override
    public final void scan() {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                getSessionFactory().getMappingMetamodel().streamEntityDescriptors().forEach( entityPersister -> {
                    // A fresh context per entity: it tries once to instantiate the mapped class
                    // and starts both association counters at zero.
                    final ScannerContext scannerContext = new ScannerContext(entityPersister);

                    // Entity-level checks come first, then the identifier, then each property from
                    // getProperties; those are non-identifier attributes, which is why the
                    // identifier is scanned separately.
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);

                    NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                    for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }

                    // Called directly rather than through the executor, after all attribute checks
                    // have been submitted; the counts it reads are complete only once those
                    // association Actions have run.
                    postScanEntity(scannerContext);
                });
            }
        });
    }

    /**
     * Flags table-per-class hierarchies when the union-subclass persister spans several tables,
     * and string discriminators in single-table hierarchies; other persister kinds send nothing.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if(entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    if(unionSubclassEntityPersister.isMultiTable()) {
                        sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                } else if(entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Only the root entity reports the discriminator. A single-table hierarchy of
                    // a root and three subclasses therefore yields one event instead of four,
                    // since every member of the hierarchy is its own descriptor.
                    if(singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName())) {
                        // A null discriminator type sends nothing; otherwise the type is cast to
                        // BasicType to ask whether its JDBC type is a string type.
                        if(singleTableEntityPersister.getDiscriminatorType() != null &&
                                ((BasicType) singleTableEntityPersister.getDiscriminatorType()).getJdbcType().isString()) {
                            sendEvent(scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports an entity that declares a natural identifier but has no natural-id cache; entities
     * without a natural id never trigger it.
     */
    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if(entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                    sendEvent(scannerContext, new NaturalIdCacheEvent(scannerContext.entityClass));
                }
            }
        });
    }

    /**
     * Chooses the generator path. A composite generator holds generation plans and is unpacked
     * into its sub-generators; any other generator goes straight to the basic path.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;

        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        if(identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Classifies one identifier generator, then checks whether the entity's identifier getter
     * returns a primitive. identifierPropertyName is only copied into events; for composite
     * identifiers it is the injector's method name.
     */
    private void scanBasicIdentifierGenerator(
            IdentifierGenerator identifierGenerator,
            String identifierPropertyName,
            ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                // Identity generation is split from other post-insert generators so its event can
                // also record whether the dialect supports sequences.
                if(identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if(identifierGenerator instanceof IdentityGenerator) {
                        sendEvent(scannerContext, new IdentityGeneratorEvent(
                                scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(), dialect.getSequenceSupport().supportsSequences()
                        ));
                    } else {
                        sendEvent(scannerContext, new PostInsertGeneratorEvent(
                                scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName()
                        ));
                    }
                } else if(identifierGenerator instanceof SequenceStyleGenerator) {
                    // A sequence-style generator on a dialect without sequences is reported as a
                    // table generator with false for sequence support; its optimizer is checked
                    // whether or not that event fires.
                    if(!dialect.getSequenceSupport().supportsSequences()) {
                        sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, false));
                    }

                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if(identifierGenerator instanceof TableGenerator) {
                    // An explicit table generator is reported every time, with the dialect's
                    // sequence support attached, and its optimizer is then checked for hi/lo.
                    sendEvent(scannerContext, new TableGeneratorEvent(
                            scannerContext.entityClass, identifierPropertyName, dialect.getSequenceSupport().supportsSequences()
                    ));

                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }

                // The identifier's property access is read from a private field named
                // propertyAccess; when the mapping has no readable field of that name the value is
                // null and the primitive check is skipped. Example: a getter returning long yields
                // a PrimitiveIdentifierEvent, one returning Long does not.
                EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
                final PropertyAccess propertyAccess = (PropertyAccess) ReflectionUtils.getFieldValueOrNull(entityIdentifierMapping, "propertyAccess");
                if(propertyAccess != null) {
                    Class identifierClass = (Class) propertyAccess.getGetter().getReturnType();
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
     * Handles composite identifiers: each generation plan's sub-generator is run through the basic
     * generator checks, then every component property of the identifier is checked for a primitive
     * type.
     */
    private void scanCompositeIdentifierGenerator(
            CompositeNestedGeneratedValueGenerator identifierGenerator,
            ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                scannerContext.entityPersister.getEntityMetamodel();

                // generationPlans, subGenerator and injector are all read reflectively from
                // private fields; a null list skips the loop, and a plan missing either value is
                // skipped rather than failing.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>) ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");

                if(generationPlans != null) {
                    for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                        if(subGenerator != null && injector != null) {
                            // Each sub-generator is scanned as its own Action, using the
                            // injector's method name as the property name in its events.
                            scanBasicIdentifierGenerator(
                                subGenerator, injector.getMethodName(), scannerContext
                            );
                        }
                    }
                }

                // Component checks apply only when the identifier property exists and its type is
                // a ComponentType; a simple identifier type leaves componentType null and skips
                // them.
                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if(identifierProperty != null) {
                    if (identifierProperty.getType() instanceof ComponentType) {
                        componentType = (ComponentType) identifierProperty.getType();
                    }
                    if (componentType != null) {
                        EntityIdentifierMapping entityIdentifierMapping = scannerContext.entityPersister.getIdentifierMapping();
                        // A non-aggregated identifier is inspected attribute by attribute through
                        // its identifier value mapper; each attribute is cast to
                        // SingularAttributeMapping to reach its getter's return type.
                        if(entityIdentifierMapping instanceof NonAggregatedIdentifierMapping) {
                            NonAggregatedIdentifierMapping nonAggregatedIdentifierMapping = (NonAggregatedIdentifierMapping) entityIdentifierMapping;
                            NonAggregatedIdentifierMapping.IdentifierValueMapper identifierValueMapper = nonAggregatedIdentifierMapping.getIdentifierValueMapper();
                            identifierValueMapper.forEachAttribute((index, attributeMapping) -> {
                                SingularAttributeMapping singularAttributeMapping = (SingularAttributeMapping) attributeMapping;
                                Class identifierClass = (Class) singularAttributeMapping.getPropertyAccess().getGetter().getReturnType();
                                if(identifierClass.isPrimitive()) {
                                    sendEvent(scannerContext, new PrimitiveIdentifierEvent(
                                            scannerContext.entityClass,
                                            singularAttributeMapping.getAttributeName(),
                                            identifierClass
                                    ));
                                }
                            });
                        } else if(entityIdentifierMapping instanceof EmbeddedIdentifierMappingImpl) {
                            // An embedded identifier is inspected through its embeddable type's
                            // attribute mappings. In both shapes one event is sent per primitive
                            // component, so a key made of an int and a long yields two events.
                            EmbeddedIdentifierMappingImpl embeddedIdentifierMapping = (EmbeddedIdentifierMappingImpl) entityIdentifierMapping;
                            EmbeddableMappingType embeddableMappingType = embeddedIdentifierMapping.getEmbeddableTypeDescriptor();
                            for(AttributeMapping attributeMapping : embeddableMappingType.getAttributeMappings()) {
                                Getter compositeIdentifierGetter = attributeMapping.getPropertyAccess().getGetter();
                                Class identifierClass = (Class) compositeIdentifierGetter.getReturnType();
                                if(identifierClass.isPrimitive()) {
                                    sendEvent(scannerContext, new PrimitiveIdentifierEvent(
                                            scannerContext.entityClass,
                                            attributeMapping.getAttributeName(),
                                            identifierClass
                                    ));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports both the hi/lo and the legacy hi/lo optimizer; any other optimizer, or null, sends
     * nothing because instanceof is false for null.
     */
    private void scanEntitySequenceBasedIdentifier(Optimizer identifierOptimizer, ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                if(identifierOptimizer instanceof HiLoOptimizer ||
                        identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                    sendEvent(scannerContext, new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                }
            }
        });
    }

    /**
     * Dispatches on the attribute's runtime kind, tested in the order association, basic, version;
     * an attribute matching none of these is ignored.
     */
    private void scanEntityAttribute(NonIdentifierAttribute entityAttribute, ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                if(entityAttribute instanceof EntityBasedAssociationAttribute) {
                    scanEntityBasedAssociationAttribute((EntityBasedAssociationAttribute) entityAttribute, scannerContext);
                } else if(entityAttribute instanceof EntityBasedBasicAttribute) {
                    scanEntityBasedBasicAttribute((EntityBasedBasicAttribute) entityAttribute, scannerContext);
                } else if(entityAttribute instanceof VersionProperty) {
                    scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
                }
            }
        });
    }


    /**
     * Checks a basic attribute for an enum stored through a CustomType wrapping EnumType with a
     * VARCHAR SQL type, and otherwise for an eagerly loaded large column.
     */
    private void scanEntityBasedBasicAttribute(EntityBasedBasicAttribute entityAttribute, ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
                if(attributeType instanceof CustomType) {
                    UserType userType = ((CustomType) attributeType).getUserType();
                    if(userType instanceof EnumType) {
                        EnumType enumType = (EnumType) userType;
                        int sqlType = enumType.getSqlType();
                        // Only VARCHAR counts; any other SQL type code, such as an integer ordinal
                        // mapping, sends nothing.
                        if(Types.VARCHAR == sqlType) {
                            sendEvent(scannerContext, new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                    }
                } else if(isLobType(attributeType) && !entityAttribute.isLazy()) {
                    // Reached only for attributes that are not a CustomType, whose JDBC type
                    // isLobType accepts and that are not lazy; the event records whether the
                    // column is updatable and whether the entity uses dynamic update.
                    boolean updatable = entityAttribute.isUpdateable();
                    boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                    sendEvent(scannerContext, new LargeColumnEvent(scannerContext.entityClass, entityAttribute.getName(), updatable, dynamicUpdate));
                }
            }
        });
    }

    /**
     * Applies only to SQL Server dialects, subclasses included because isAssignableFrom is used.
     * It reports an entity with at least one many-to-one or one-to-one without MapsId and no
     * dynamic update; counts of 2 and 0, for example, pass the check and are carried into the
     * event as 2 and 0.
     */
    private void postScanEntity(final ScannerContext scannerContext) {
        if (SQLServerDialect.class.isAssignableFrom(dialect.getClass())) {
            if (scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() && !scannerContext.entityMetamodel.isDynamicUpdate()) {
                sendEvent(scannerContext, new SqlServerForeignKeyLockingEvent(
                        scannerContext.entityClass,
                        scannerContext.associationInfo.manyToOneCount,
                        scannerContext.associationInfo.oneToOneWithoutMapsIdCount
                ));
            }
        }
    }

    /**
     * Treats BLOB, CLOB, NCLOB, VARBINARY and LONGNVARCHAR JDBC types as large; only
     * AbstractStandardBasicType instances are inspected, so any other Type returns false.
     */
    private boolean isLobType(Type attributeType) {
        if(attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            JdbcType jdbcType = standardBasicType.getJdbcType();
            return jdbcType instanceof BlobJdbcType ||
                   jdbcType instanceof ClobJdbcType ||
                   jdbcType instanceof NClobJdbcType ||
                   jdbcType instanceof VarbinaryJdbcType ||
                   jdbcType instanceof LongNVarcharJdbcType;

        }
        return false;
    }

    /**
     * Runs every association check for one attribute: eager, batch and subselect fetching, to-one
     * classification, and for collections the extra-lazy, element-collection, one-to-many,
     * many-to-many, synchronization-method and null-default checks.
     */
    private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                // JOIN fetch mode marks the attribute eager; for entity-valued types it also
                // becomes eager when the type itself reports eager or when the target entity's
                // metamodel is not lazy.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                final AssociationType associationType = (AssociationType) entityAttribute.getType();
                if(!eagerFetching && associationType instanceof EntityType) {
                    EntityType entityType = (EntityType) associationType;
                    // isEager is given null as its argument; the target persister is then resolved
                    // through this entity's session factory.
                    eagerFetching = entityType.isEager(null);
                    Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                    if(joinable instanceof EntityPersister) {
                        EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                        if(!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                            eagerFetching = true;
                        }
                    }
                }
                if(eagerFetching) {
                    sendEvent(scannerContext, new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }
                // Batch and subselect checks only ever match collections; both may fire for the
                // same attribute, alongside the eager event.
                if(usesBatchFetch(entityAttribute, scannerContext)) {
                    sendEvent(scannerContext, new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }
                if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                    sendEvent(scannerContext, new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                }
                // At most one of the following branches runs. A one-to-one without MapsId raises
                // the counter read by postScanEntity, as does every plain many-to-one; a
                // one-to-one with MapsId sends nothing and, not being a collection type, skips the
                // collection branch too.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
                if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sendEvent(scannerContext, new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName()));
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    scannerContext.associationInfo.manyToOneCount++;
                } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The parent-side event is sent only when the entity is not bytecode-enhanced.
                    // unwrapProxy is read reflectively and cast to Boolean, so the field must
                    // exist on the association type and hold a non-null value.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    boolean lazyToOneNoProxy = ((Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy")).booleanValue();
                    if(!enhancedForLazyLoading) {
                        sendEvent(scannerContext, new OneToOneParentSideEvent(
                            scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy
                        ));
                    }
                } else if(entityAttribute.getType().isCollectionType()) {
                    // Collection branch: the persister is looked up by role from the mapping
                    // metamodel. The null-default check at its end runs for every collection,
                    // whatever kind it is.
                    CollectionType collectionType = (CollectionType) entityAttribute.getType();
                    CollectionPersister collectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels().getMappingMetamodel().getCollectionDescriptor(collectionType.getRole());
                    if(collectionPersister.isExtraLazy()) {
                        sendEvent(scannerContext, new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }
                    // Element collections send ElementCollectionEvent in every case, plus a list
                    // event for bag, list or idbag types or an array event for arrays.
                    if (isElementCollection(collectionPersister)) {
                        if(isList(collectionPersister)) {
                            sendEvent(scannerContext, new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName()));
                        } else if(isArray(collectionPersister)) {
                            sendEvent(scannerContext, new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                        sendEvent(scannerContext, new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    } else if(collectionPersister.getElementType() instanceof ManyToOneType) {
                        // For entity collections with a ManyToOneType element: a non-inverse
                        // one-to-many without mappedBy is a unidirectional one-to-many with join
                        // column; a many-to-many persister is classified further; any other
                        // mutable one gets the parent-side synchronization check.
                        if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                            sendEvent(scannerContext, new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName()));
                        } else if(collectionPersister.isManyToMany()) {
                            // A many-to-many persister can still stand for a unidirectional
                            // one-to-many over a join table, which getManyToManyAssociationType
                            // tells apart.
                            ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);
                            if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                // A BagType collection here is a list with no order column;
                                // cascade removal is checked independently, so both events may
                                // fire for one attribute.
                                if(entityAttribute.getType() instanceof BagType) {
                                    sendEvent(scannerContext, new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName()));
                                }
                                if(entityAttribute.getCascadeStyle().doCascade((CascadingActions.DELETE))) {
                                    sendEvent(scannerContext, new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName()));
                                }
                                // Only the inverse, mutable side is checked: first the child for
                                // add and remove methods involving the parent, then the parent for
                                // ones involving the child. The event is sent only if both fail
                                // and reports the parent's missing methods; if the child has both,
                                // nothing is sent.
                                if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                    if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                        bidirectionalSynchronizationMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            sendEvent(scannerContext, new BidirectionalSynchronizationEvent(
                                                    scannerContext.entityClass,
                                                    entityAttribute.getName(),
                                                    childEntityClass,
                                                    bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                                    bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
                                            ));
                                        }
                                    }
                                }
                            } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                sendEvent(scannerContext, new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName()));
                            }
                        }  else if(collectionPersister.isMutable()) {
                            // Remaining mutable entity collections, such as a mappedBy
                            // one-to-many, need add and remove methods on the parent for the child
                            // class; immutable collections are skipped.
                            Class parentEntityClass = scannerContext.entityClass;
                            Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                            BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus =
                                getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                            if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                sendEvent(scannerContext, new BidirectionalSynchronizationEvent(
                                        scannerContext.entityClass,
                                        entityAttribute.getName(),
                                        childEntityClass,
                                        bidirectionalSynchronizationMethodStatus.isAddMethodMissing(),
                                        bidirectionalSynchronizationMethodStatus.isRemoveMethodMissing()
                                ));
                            }
                        }
                    }
                    // Uses the sample instance built for this entity to see whether the collection
                    // field starts out null.
                    if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
                        sendEvent(scannerContext, new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }
                }
            }
        });
    }

    /**
     * Version columns are classified by JDBC type code: TIMESTAMP, INTEGER and BIGINT each have
     * their own event; other codes, or types that are not AbstractStandardBasicType, send nothing.
     */
    private void scanVersionProperty(VersionProperty versionProperty, ScannerContext scannerContext) {
        executor.execute(new io.hypersistence.optimizer.core.action.Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                if (versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    JdbcType jdbcType = standardBasicType.getJdbcType();
                    int sqlType = jdbcType.getJdbcTypeCode();
                    if (Types.TIMESTAMP == sqlType) {
                        sendEvent(scannerContext, new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName()));
                    } else if (Types.INTEGER == sqlType) {
                        sendEvent(scannerContext, new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                    } else if(Types.BIGINT == sqlType) {
                        sendEvent(scannerContext, new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                    }
                }
            }
        });
    }

    /**
     * Anything whose element type is not an entity counts as an element collection, so basic and
     * embeddable elements both qualify.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Bags, lists and id-bags all count as lists here; sets and maps do not.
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
     * A many-to-one that is a logical one-to-one is WITHOUT_MAPS_ID unless the owning entity's
     * identifier generator is a ForeignGenerator. With one, it is WITH_MAPS_ID when the
     * generator's property name equals the association's property name or the association
     * references the primary key, and otherwise falls back to MANY_TO_ONE. Example: a
     * ForeignGenerator on property post and a one-to-one named post gives WITH_MAPS_ID.
     */
    private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();
        if(associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = ((ManyToOneType) associationType);
            if(manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                    if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                        manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            // Only a true one-to-one whose foreign key direction is TO_PARENT counts as parent
            // side; any other to-one, and every collection, returns NOT_AVAILABLE.
            OneToOneType oneToOneType = (OneToOneType) associationType;
            if(oneToOneType.isOneToOne() && (oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT)) {
                return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
            }
        }
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * All three must hold: a one-to-many persister, not inverse, and mappedBy null or empty; a
     * mappedBy one-to-many therefore does not qualify.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse() && StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * True only for collection attributes whose persister is an AbstractCollectionPersister with a
     * batch size above zero; zero or less counts as no batch fetching.
     */
    private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = ((AbstractCollectionPersister) joinable);
                if (collectionPersister.getBatchSize() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the same lookup as usesBatchFetch, but asks the collection persister whether it is
     * loaded by subselect.
     */
    private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if (joinable instanceof AbstractCollectionPersister) {
                AbstractCollectionPersister collectionPersister = ((AbstractCollectionPersister) joinable);
                if (collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result of getToOneAssociationType; NOT_AVAILABLE covers collections and to-one mappings that
     * match none of the other cases.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Result of getManyToManyAssociationType: a many-to-many persister is either a real
     * many-to-many or a unidirectional one-to-many over a join table.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * No mappedBy means MANY_TO_MANY outright. Otherwise the element entity's collections are
     * searched for one whose mappedBy names this attribute and whose associated table equals this
     * one's; a match means MANY_TO_MANY. Failing that, the field or getter annotation decides:
     * OneToMany gives UNIDIRECTIONAL_ONE_TO_MANY, while ManyToMany, no annotation or no member all
     * give MANY_TO_MANY.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {
        String mappedByProperty = collectionPersister.getMappedByProperty();
        if(mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }
        // With mappedBy present the persister must be a BasicCollectionPersister, and each
        // other-side collection attribute whose mappedBy names this attribute must be an
        // EntityBasedAssociationAttribute, or the casts throw ClassCastException.
        EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
        EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
        for(NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
            if(otherSideAttribute.getType().isCollectionType()) {
                CollectionType otherSideAttributeCollectionType = (CollectionType) otherSideAttribute.getType();
                CollectionPersister otherSideCollectionPersister = scannerContext.sessionFactory.getRuntimeMetamodels().getMappingMetamodel().getCollectionDescriptor(otherSideAttributeCollectionType.getRole());
                if(entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
                    String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                    String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                    if(tableName.equals(otherSideTableName)) {
                        return ManyToManyAssociationType.MANY_TO_MANY;
                    }
                }
            }
        }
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
     * Finds the field or method behind an attribute through the private propertyAccessMap of the
     * owning entity's representation strategy, keyed by attribute name; returns null when that map
     * cannot be read.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityRepresentationStrategy entityRepresentationStrategy = entityPersister.getRepresentationStrategy();
        Map propertyAccessMap =
                (Map) ReflectionUtils.getFieldValueOrNull(entityRepresentationStrategy, "propertyAccessMap");
        if(propertyAccessMap != null) {
            PropertyAccess propertyAccess = (PropertyAccess) propertyAccessMap.get(entityAttribute.getName());
            return propertyAccess.getGetter().getMember();
        }
        return null;
    }

    /**
     * Each flag is true when ReflectionUtils finds no method on thisEntityClass with the given
     * prefix for thatEntityClass, so an empty result means missing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Result of the add/remove search; it counts as valid only when both methods were found, so
     * one missing method makes it invalid.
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
     * True only when a sample instance exists, a field named after the attribute is found on the
     * entity class, and that field reads null right after construction. A class that could not be
     * instantiated, or an attribute with no matching field, yields false.
     */
    private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        Object entity = scannerContext.entity;
        if(entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if( attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if(attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For entities mapped as dynamic maps the event's entity class is Map, which does not name the
     * entity, so the event's private entityName field is set reflectively to the persister's
     * entity name before sending; other events are sent unchanged.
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

    /**
     * Per-entity state shared by every check for one entity; built once per descriptor in scan and
     * passed into each Action.
     */
    private static final class ScannerContext {

        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        /**
         * Sample instance used to read field defaults; null when ReflectionUtils could not create
         * one.
         */
        private final Object entity;
        /**
         * Counters raised by the association checks and read by postScanEntity; each entity starts
         * from zero.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // Instantiation happens in the constructor, so the entity's own constructor runs once
            // per scanned entity.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Tallies to-one associations of one entity; one many-to-one and no one-to-one without
         * MapsId already makes hasManyToOneOrOneToOneWithoutMapsId true.
         */
        static class AssociationInfo {
            /**
             * Raised for each plain many-to-one and for each logical one-to-one that falls back to
             * MANY_TO_ONE.
             */
            private int manyToOneCount;
            /**
             * Raised for each logical one-to-one classified as ONE_TO_ONE_WITHOUT_MAPS_ID,
             * alongside its OneToOneWithoutMapsIdEvent.
             */
            private int oneToOneWithoutMapsIdCount;

            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return (manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0);
            }
        }
    }
}
