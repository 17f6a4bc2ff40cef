/*
 * Walks every entity persister of the Hibernate session factory and checks its inheritance
 * strategy, natural-id caching, identifier generation, basic and version attributes and
 * associations, sending an event for each mapping pattern it recognizes. Each entity gets its own
 * ScannerContext holding the persister, metamodel, mapped class, a default-constructed instance
 * and per-entity association counters. The per-concern scan methods read that context, and the
 * association scan also updates the counters that postScanEntity reads once every attribute has
 * been scanned. Checks are wrapped in Actions handed to the inherited executor, and every event
 * goes through sendEvent before reaching the sender. Several checks read Hibernate internals by
 * field name through reflection, or read JPA annotations on the attribute's getter member.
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

import java.lang.reflect.Field;
import java.lang.reflect.Member;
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
import org.hibernate.id.MultipleHiLoPerTableGenerator;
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
 * Scans the Hibernate mapping for events that offer performance tuning opportunities.
 */
public final class Hibernate50MappingScanner extends AbstractHibernate50Scanner {

    /**
     * Passes the configuration to the base class; executor, sender, dialect and getSessionFactory
     * used throughout this class are not declared here and come from that base.
     */
    public Hibernate50MappingScanner(ConfigContext context) {
        super(context);
    }

    @Override
    public final void scan() {
        // The whole pass is one Action. For each entity the order is inheritance, cache,
        // identifier, every non-identifier attribute, then postScanEntity. postScanEntity has to
        // come after the attribute loop because it reads the association counters that the
        // attribute scan increments.
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    final Map<String, EntityPersister> entityPersisters = getSessionFactory().getEntityPersisters();
                    for ( Map.Entry<String, EntityPersister> entityPersisterMapEntry : entityPersisters.entrySet() ) {
                        // A fresh context per entity keeps the many-to-one and one-to-one counters
                        // at zero for each entity, so counts from one entity never add up into the
                        // SQL Server check of another.
                        final ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());

                        scanEntityInheritance(scannerContext);
                        scanEntityCache(scannerContext);
                        scanEntityIdentifier(scannerContext);

                        // getProperties yields only non-identifier attributes; the identifier was
                        // already covered by scanEntityIdentifier, so it is not visited twice
                        // here.
                        final NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
                        for (NonIdentifierAttribute entityAttribute : entityAttributes) {
                            scanEntityAttribute(entityAttribute, scannerContext);
                        }

                        postScanEntity(scannerContext);
                    }
                }
            }
        );
    }

    /**
     * Separates table-per-class hierarchies from single-table hierarchies by persister type.
     * Persisters of any other type, such as joined inheritance or plain entities, produce no event
     * here.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    final EntityPersister entityPersister = scannerContext.entityPersister;

                    if (entityPersister instanceof UnionSubclassEntityPersister) {
                        final UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

                        // A union-subclass persister is reported only when it spans more than one
                        // table, so a lone entity mapped with that persister stays silent.
                        if (unionSubclassEntityPersister.isMultiTable()) {
                            sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
                        }
                    } else if(entityPersister instanceof SingleTableEntityPersister) {
                        final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                        // Only the root of a single-table hierarchy passes the name comparison.
                        // For a root with two subclasses that share a string discriminator, the
                        // root's persister yields one event and the two subclass persisters yield
                        // none.
                        if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
                            singleTableEntityPersister.getDiscriminatorType() instanceof StringType) {

                            sendEvent(scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
                        }
                    }
                }
            }
        );
    }

    private void scanEntityCache(ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    final EntityPersister entityPersister = scannerContext.entityPersister;

                    // Fires only when the entity declares a natural identifier but no natural-id
                    // cache; entities without a natural id are skipped whatever their cache
                    // setting.
                    if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
                        sendEvent(scannerContext, new NaturalIdCacheEvent(scannerContext.entityClass));
                    }
                }
            }
        );
    }

    /**
     * Runs directly rather than inside an Action and only picks the path. A composite generator
     * holds one sub-generator per generated component property, and each of those is scanned on
     * its own.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        final EntityPersister entityPersister = scannerContext.entityPersister;
        final IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

        if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator)identifierGenerator, scannerContext);
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Classifies one identifier generator by its Hibernate class, then checks whether the entity's
     * identifier getter returns a primitive. The primitive check runs even when no generator
     * branch matched, and it also runs when this method is reached from the composite scan.
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    // Post-insert generators take their value from the database after the row is
                    // written. The identity case also passes whether the dialect supports
                    // sequences, while other post-insert generators are reported with their simple
                    // class name only.
                    if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                        if (identifierGenerator instanceof IdentityGenerator) {
                            sendEvent(scannerContext, new IdentityGeneratorEvent(scannerContext.entityClass, identifierPropertyName, identifierGenerator.getClass().getSimpleName(), dialect.supportsSequences()));
                        } else {
                            sendEvent(scannerContext, new PostInsertGeneratorEvent(scannerContext.entityClass, identifierPropertyName, identifierGenerator.getClass().getSimpleName()));
                        }
                    } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                        // A sequence-style generator is reported as a table generator only when
                        // the dialect has no sequences; the false argument matches that same
                        // dialect answer.
                        if (!dialect.supportsSequences()) {
                            sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, false));
                        }

                        // The optimizer is examined in a separate Action through
                        // scanEntitySequenceBasedIdentifier, so the hi/lo check is shared with the
                        // table generator branch below.
                        final Optimizer identifierOptimizer = ((SequenceStyleGenerator)identifierGenerator).getOptimizer();

                        scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                    } else if (identifierGenerator instanceof TableGenerator) {
                        // Every enhanced table generator is reported, carrying whether the dialect
                        // could have used sequences instead.
                        sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences()));

                        final Optimizer identifierOptimizer = ((TableGenerator)identifierGenerator).getOptimizer();

                        scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                    } else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator) {
                        // This generator is sent both the table event and the hi/lo event
                        // unconditionally, without any optimizer lookup.
                        sendEvent(scannerContext, new TableGeneratorEvent(scannerContext.entityClass, identifierPropertyName, dialect.supportsSequences()));
                        sendEvent(scannerContext, new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName()));
                    }

                    final EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                    final Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                    // The identifier getter can be null, and then the primitive check is skipped
                    // rather than failing on getReturnType.
                    if (identifierGetter != null) {
                        final Class identifierClass = identifierGetter.getReturnType();

                        // A primitive type such as long has no null state, so this reports
                        // identifiers declared with a primitive instead of its wrapper.
                        if (identifierClass.isPrimitive()) {
                            sendEvent(
                                scannerContext, new PrimitiveIdentifierEvent(
                                    scannerContext.entityClass,
                                    scannerContext.entityPersister.getIdentifierPropertyName(),
                                    identifierClass
                                )
                            );
                        }
                    }
                }
            }
        );
    }

    /**
     * Reads the private generationPlans list of the composite generator by reflection and scans
     * each plan's sub-generator, using the injector's method name as the property name. It then
     * checks every property of the composite identifier type for primitive getters.
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    final EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();

                    final List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
                        ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
                    // The reflective read returns null when the field cannot be read; in that case
                    // the sub-generator pass is skipped, but the primitive check below still runs.
                    if (generationPlans != null) {
                        for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                            final IdentifierGenerator subGenerator = (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                            final Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

                            // A plan missing either its sub-generator or its injector is skipped,
                            // because both the generator and a property name are needed for the
                            // basic scan.
                            if (subGenerator != null && injector != null) {
                                // This recursion submits another Action per sub-generator, so each
                                // generated component property is classified exactly like a simple
                                // identifier.
                                scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
                            }
                        }
                    }

                    ComponentType componentType = null;

                    final IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

                    // The first candidate is an embedded identifier, whose identifier property
                    // type is itself a component.
                    if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                        componentType = (ComponentType) identifierProperty.getType();
                    }

                    if (entityTuplizer instanceof AbstractEntityTuplizer) {
                        final AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                        final Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

                        // An identifier mapper type, when the tuplizer has one, replaces the
                        // candidate above because it is assigned second; the primitive check then
                        // runs over the mapper's properties.
                        if (identifierMapperType instanceof ComponentType) {
                            componentType = (ComponentType) identifierMapperType;
                        }
                    }

                    if (componentType != null) {
                        final ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                        final String[] componentProperties = componentType.getPropertyNames();
                        // Each component property is resolved to its index and getter. The event
                        // names the component property, not the entity's identifier property, so a
                        // composite key with two primitive parts yields two events.
                        for (String componentProperty : componentProperties) {
                            final int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                            final Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

                            if (compositeIdentifierGetter != null) {
                                final Class identifierClass = compositeIdentifierGetter.getReturnType();

                                if (identifierClass.isPrimitive()) {
                                    sendEvent(scannerContext, new PrimitiveIdentifierEvent(scannerContext.entityClass, componentProperty, identifierClass));
                                }
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Only hi/lo optimizers produce an event. Any other optimizer, or a null optimizer (for which
     * instanceof is false), is passed over silently.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    if (identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                        sendEvent(scannerContext, new HiLoOptimizerEvent(scannerContext.entityClass, scannerContext.entityPersister.getIdentifierPropertyName()));
                    }
                }
            }
        );
    }

    /**
     * Dispatches one attribute to the matching scan by its Hibernate attribute class. Attributes
     * of any other class fall through every branch and produce nothing.
     */
    private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    if(entityAttribute instanceof EntityBasedAssociationAttribute) {
                        scanEntityBasedAssociationAttribute((EntityBasedAssociationAttribute)entityAttribute, scannerContext);
                    } else if(entityAttribute instanceof EntityBasedBasicAttribute) {
                        scanEntityBasedBasicAttribute((EntityBasedBasicAttribute)entityAttribute, scannerContext);
                    } else if(entityAttribute instanceof VersionProperty) {
                        scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
                    }
                }
            }
        );
    }

    /**
     * Handles two cases of basic attributes: enums stored as strings, and large-object columns
     * that are loaded eagerly.
     */
    private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    final Type attributeType = entityAttribute.getType();

                    if(attributeType instanceof CustomType) {
                        final UserType userType = ((CustomType) attributeType).getUserType();

                        // Hibernate's EnumType as the user type of a CustomType is how an enum
                        // attribute is mapped. The first SQL type being VARCHAR means the enum is
                        // stored by its name rather than its ordinal.
                        if(userType instanceof EnumType) {
                            final EnumType enumType = (EnumType) userType;
                            final int[] sqlTypes = enumType.sqlTypes();
                            // Only the first column type is read, since an enum mapping uses a
                            // single column.
                            final int sqlType = sqlTypes[0];
                            if(Types.VARCHAR == sqlType) {
                                sendEvent(scannerContext, new EnumTypeStringEvent(scannerContext.entityClass, entityAttribute.getName()));
                            }
                        }
                    } else if (isLobType(attributeType)) {
                        // Lazy LOB attributes are skipped. For eager ones the event carries
                        // whether the column is updatable and whether the entity uses dynamic
                        // update, because both affect whether the large value is written back on
                        // every update.
                        if(!entityAttribute.isLazy()) {
                            final boolean updatable = entityAttribute.isUpdateable();
                            final boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
                            sendEvent(scannerContext, new LargeColumnEvent(scannerContext.entityClass, entityAttribute.getName(), updatable, dynamicUpdate));
                        }
                    }
                }
            }
        );
    }

    /**
     * Runs only after all attribute Actions for this entity were submitted. It fires on SQL Server
     * 2005 or any dialect subclassing it, when the entity has at least one many-to-one or
     * one-to-one without MapsId, and dynamic update is off. For example, an entity with 2
     * many-to-one associations and 1 one-to-one without MapsId sends an event carrying 2 and 1.
     */
    private void postScanEntity(final ScannerContext scannerContext) {
        if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) &&
            scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId() &&
            !scannerContext.entityMetamodel.isDynamicUpdate()) {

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
     * Decides LOB-ness from the SQL type descriptor. Types that are not AbstractStandardBasicType,
     * such as custom types, are never treated as LOBs, and varbinary and long nvarchar count
     * alongside BLOB, CLOB and NCLOB.
     */
    private boolean isLobType(Type attributeType) {
        if (attributeType instanceof AbstractStandardBasicType) {
            final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
            if (sqlTypeDescriptor instanceof BlobTypeDescriptor ||
                sqlTypeDescriptor instanceof ClobTypeDescriptor ||
                sqlTypeDescriptor instanceof NClobTypeDescriptor ||
                sqlTypeDescriptor instanceof VarbinaryTypeDescriptor ||
                sqlTypeDescriptor instanceof LongNVarcharTypeDescriptor
                ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs every association check for one attribute: eager fetching, batch and subselect
     * fetching, then either the to-one classification or, for collections, the collection-specific
     * checks followed by the null default check.
     */
    private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    // Join fetch mode alone already counts as eager.
                    boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                    AssociationType associationType = entityAttribute.getType();
                    // Only to-one entity associations that are not already join fetched go through
                    // the deeper checks, so a collection is judged on its fetch mode alone.
                    if (!eagerFetching && associationType instanceof EntityType) {
                        EntityType entityType = (EntityType)associationType;
                        // The private eager flag of the entity type is read by reflection and
                        // overwrites the false value from above.
                        eagerFetching = (boolean) ReflectionUtils.getFieldValue(entityType, "eager");
                        Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                        if (joinable instanceof EntityPersister) {
                            EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                            // A target entity that is not lazy cannot be proxied, so the
                            // association is treated as eager even if it was mapped lazy.
                            if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                                eagerFetching = true;
                            }
                        }
                    }
                    if (eagerFetching) {
                        sendEvent(scannerContext, new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }

                    // Batch and subselect checks return true only for collection associations, so
                    // to-one attributes never emit these events.
                    if(usesBatchFetch(entityAttribute, scannerContext)) {
                        sendEvent(scannerContext, new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }

                    if(usesSubSelectFetch(entityAttribute, scannerContext)) {
                        sendEvent(scannerContext, new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
                    }

                    // The else-if chain below means the collection branch runs only when the
                    // attribute is neither a one-to-one without MapsId, a many-to-one nor a
                    // parent-side one-to-one. A one-to-one with MapsId does nothing further,
                    // because it is not a collection type.
                    final ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);

                    if(ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                        sendEvent(scannerContext, new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName()));
                        // These counters feed postScanEntity's SQL Server check for this entity.
                        scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                    } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                        scannerContext.associationInfo.manyToOneCount++;
                    } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                        // Parent-side one-to-ones are flagged unless bytecode enhancement and the
                        // no-proxy setting (the private unwrapProxy field, read by reflection) are
                        // both on. For example, enhanced true and unwrapProxy false still sends
                        // the event, with both values passed along.
                        boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                        boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

                        if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                            sendEvent(scannerContext, new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy));
                        }
                    } else if(entityAttribute.getType().isCollectionType()) {
                        // The collection persister gives the extra-lazy flag, the element type and
                        // the collection kind used by all the checks that follow.
                        final CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();
                        if(collectionPersister.isExtraLazy()) {
                            sendEvent(scannerContext, new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }

                        // Element collections always get the general event. A list-like collection
                        // or an array also gets its more specific event first; both can never
                        // apply together because a persister's collection type is one or the
                        // other.
                        if(isElementCollection(collectionPersister)) {
                            if(isList(collectionPersister)) {
                                sendEvent(scannerContext, new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName()));
                            } else if(isArray(collectionPersister)) {
                                sendEvent(scannerContext, new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName()));
                            }

                            sendEvent(scannerContext, new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                        } else if(collectionPersister.getElementType() instanceof ManyToOneType) {
                            if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                                sendEvent(scannerContext, new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName()));
                            } else if(collectionPersister.isManyToMany()) {
                                // A collection the persister reports as many-to-many may still be
                                // a @OneToMany mapped through a join table; the classification
                                // below tells the two apart.
                                final ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);
                                if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                    // BagType here is a many-to-many List without an order column.
                                    if(entityAttribute.getType() instanceof BagType) {
                                        sendEvent(scannerContext, new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName()));
                                    }

                                    // Cascading delete across a many-to-many also removes the
                                    // other side's entities, which may still be linked to other
                                    // rows.
                                    if(entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                        sendEvent(scannerContext, new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName()));
                                    }

                                    // Only the inverse (mappedBy) side of a mutable many-to-many
                                    // is checked. The child class is tried first and then the
                                    // parent, and the event fires only when neither has both add
                                    // and remove methods. The flags reported come from the
                                    // parent-class attempt.
                                    if(collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                        final Class parentEntityClass = scannerContext.entityClass;
                                        final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                        BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                        if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                            bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                            if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                                sendEvent(
                                                    scannerContext, new BidirectionalSynchronizationEvent(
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
                                    sendEvent(scannerContext, new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName()));
                                }
                            } else if(collectionPersister.isMutable()){
                                final Class parentEntityClass = scannerContext.entityClass;
                                final Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                final BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                                    sendEvent(
                                        scannerContext, new BidirectionalSynchronizationEvent(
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

                        // The null-default check runs for every collection attribute, whatever its
                        // kind.
                        if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
                            sendEvent(scannerContext, new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
                        }
                    }
                }
            }
        );
    }

    /**
     * Classifies the version column by its JDBC type. Other SQL types produce nothing, and version
     * types that are not AbstractStandardBasicType are skipped.
     */
    private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
        executor.execute(
            new Action() {
                @Override
                public void execute() {
                    final Type versionType = versionProperty.getType();
                    if(versionType instanceof AbstractStandardBasicType) {
                        final AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                        final SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                        final int sqlType = sqlTypeDescriptor.getSqlType();
                        if(Types.TIMESTAMP == sqlType) {
                            sendEvent(scannerContext, new TimestampVersionEvent(scannerContext.entityClass, versionProperty.getName()));
                        } else if(Types.INTEGER == sqlType) {
                            sendEvent(scannerContext, new IntegerVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                        } else if(Types.BIGINT == sqlType) {
                            sendEvent(scannerContext, new LongVersionColumnSizeEvent(scannerContext.entityClass, versionProperty.getName()));
                        }
                    }
                }
            }
        );
    }

    /**
     * Any element that is not an entity type, such as a basic value or an embeddable, counts as an
     * element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    private boolean isList(CollectionPersister collectionPersister) {
        final CollectionType collectionType = collectionPersister.getCollectionType();

        // Bags, lists and identifier bags are all treated as list-like.
        return collectionType instanceof BagType || collectionType instanceof ListType || collectionType instanceof IdentifierBagType;
    }

    private boolean isArray(CollectionPersister collectionPersister) {
        final CollectionType arrayType = collectionPersister.getCollectionType();

        return arrayType instanceof ArrayType;
    }

    /**
     * Result of getToOneAssociationType. NOT_AVAILABLE covers collections and one-to-one types
     * that cannot be classified.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    private ToOneAssociationType getToOneAssociationType(final EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();

        if(associationType instanceof ManyToOneType) {
            final ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if(manyToOneType.isLogicalOneToOne()) {
                final IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
                // Without a foreign generator the one-to-one does not share the parent's
                // identifier, so it is reported as lacking MapsId.
                if(!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    final ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                    // A foreign generator counts as MapsId only when it names this association's
                    // property or the association references the primary key. Otherwise control
                    // falls through to MANY_TO_ONE below.
                    if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName()) ||
                        manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }
            // Reached both by ordinary many-to-one types and by a logical one-to-one whose foreign
            // generator matched neither condition above.
            return ToOneAssociationType.MANY_TO_ONE;
        } else if(associationType instanceof OneToOneType) {
            final OneToOneType oneToOneType = (OneToOneType) associationType;
            if(oneToOneType.isOneToOne()) {
                // The annotation is read from whatever member the getter wraps, a field or a
                // method depending on the access type.
                final Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
                OneToOne oneToOneAnnotation = null;

                if(entityAttributeMember instanceof java.lang.reflect.Field) {
                    final java.lang.reflect.Field entityAttributeField = (java.lang.reflect.Field)entityAttributeMember;
                    oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
                } else if(entityAttributeMember instanceof java.lang.reflect.Method) {
                    final java.lang.reflect.Method entityAttributeMethod = (java.lang.reflect.Method) entityAttributeMember;
                    oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);

                }

                if(oneToOneAnnotation != null) {
                    // A non-empty mappedBy marks the non-owning side. An owning @OneToOne of
                    // OneToOneType is classified as sharing the key.
                    if(!oneToOneAnnotation.mappedBy().isEmpty()) {
                        return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
                    }

                    return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                }
            }
        }

        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * A one-to-many that owns the relationship (not inverse) and has no mappedBy property is
     * mapped with a join column.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() && !collectionPersister.isInverse() && StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * Reports batch fetching when the collection persister resolved through the session factory
     * has a batch size greater than zero; non-collection types return false.
     */
    private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        final AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if(collectionPersister.getBatchSize() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same resolution as usesBatchFetch, but reports whether the collection persister is subselect
     * loadable.
     */
    private boolean usesSubSelectFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        final AssociationType associationType = entityAttribute.getType();
        if(associationType.isCollectionType()) {
            final Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
            if(joinable instanceof AbstractCollectionPersister) {
                final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
                if(collectionPersister.isSubselectLoadable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result of getManyToManyAssociationType, separating a true many-to-many from a one-to-many
     * mapped through a join table.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Without mappedBy the collection is a plain many-to-many. With mappedBy, it looks on the
     * other entity for a collection whose mappedBy names this attribute and that maps to the same
     * table; if none is found, it falls back to the JPA annotation on this attribute's member.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(
        EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {

        String mappedByProperty = collectionPersister.getMappedByProperty();
        if (mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        } else {
            final EntityPersister otherSideEntityPersister = ((BasicCollectionPersister)collectionPersister).getElementPersister();
            final EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
            for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
                if(otherSideAttribute.getType().isCollectionType()) {
                    final AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition) otherSideAttribute;
                    final CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();
                    // A match needs both the reverse mappedBy name and the same associated table
                    // name. A name match on a different table does not count, and the search goes
                    // on.
                    if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
                        String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                        String otherSideTableName = ((EntityBasedAssociationAttribute)otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                        if (tableName.equals(otherSideTableName)) {
                            return ManyToManyAssociationType.MANY_TO_MANY;
                        }
                    }
                }
            }
            final Member entityAttributeMember = getEntityAttributeMember(entityAttribute);

            if(entityAttributeMember instanceof java.lang.reflect.Field) {
                final java.lang.reflect.Field entityAttributeField = (java.lang.reflect.Field)entityAttributeMember;
                if(entityAttributeField.getAnnotation(OneToMany.class) != null) {
                    return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
                } else if(entityAttributeField.getAnnotation(ManyToMany.class) != null) {
                    return ManyToManyAssociationType.MANY_TO_MANY;
                }
            } else if(entityAttributeMember instanceof java.lang.reflect.Method) {
                final java.lang.reflect.Method entityAttributeMethod = (java.lang.reflect.Method) entityAttributeMember;
                if(entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
                    return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
                } else if(entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
                    return ManyToManyAssociationType.MANY_TO_MANY;
                }
            }

            // With no matching annotation, the collection defaults to many-to-many.
            return ManyToManyAssociationType.MANY_TO_MANY;
        }
    }

    /**
     * Maps the attribute name to its property index in the owning entity's metamodel, then returns
     * the reflective member behind the tuplizer's getter at that index.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        final EntityPersister entityPersister = entityAttribute.getSource();
        final EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        final int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * A helper counts as missing when ReflectionUtils finds no method of thisEntityClass with that
     * prefix for thatEntityClass; the add and remove lookups are done separately.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
            ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
            ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Uses the default-constructed instance to see whether the collection field starts out null.
     * If there is no instance, or no field with the attribute's name, the result is false, so no
     * event is sent.
     */
    private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
        final Object entity = scannerContext.entity;
        if (entity != null) {
            Field attributeField = ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
            if (attributeField != null) {
                Object attributeDefaultValue = ReflectionUtils.getFieldValueOrNull(entity, attributeField);
                if (attributeDefaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result of the add and remove helper lookup. isValid holds only when both methods were found.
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
     * Per-entity state shared by every scan step of one entity. The fields are fixed at
     * construction, except the counters in associationInfo.
     */
    private static final class ScannerContext {

        private final SessionFactoryImplementor sessionFactory;
        private final EntityPersister entityPersister;
        private final EntityMetamodel entityMetamodel;
        private final Class entityClass;
        private final Object entity;
        /**
         * The only mutable part of the context; it is incremented by the association scan and read
         * by postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(
            EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // A default instance used only to inspect collection field defaults. It can be null,
            // and then the null-collection check is skipped.
            this.entity = ReflectionUtils.newInstanceOrNull(entityClass);
        }

        /**
         * Counts of to-one associations that take part in the SQL Server foreign key locking
         * check; both start at zero.
         */
        static class AssociationInfo {

            private int manyToOneCount;
            private int oneToOneWithoutMapsIdCount;

            /**
             * True as soon as either count is positive, so 0 many-to-one and 1 one-to-one without
             * MapsId still qualifies.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    /**
     * Every event of this scanner passes through here before reaching the sender.
     */
    private void sendEvent(ScannerContext scannerContext, Event event) {
        if (event instanceof EntityMappingEvent) {
            EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;
            // Map-based entities have no own class, so the event gets the entity name instead
            if (entityMappingEvent.getEntityClass() == Map.class) {
                // The private entityName field is set by reflection from the persister's entity
                // name.
                ReflectionUtils.setFieldValue(entityMappingEvent, "entityName", scannerContext.entityPersister.getEntityName());
            }
        }
        sender.send(event);
    }

    @Override
    public final int getSignature() {
        return -173352958;
    }
}
