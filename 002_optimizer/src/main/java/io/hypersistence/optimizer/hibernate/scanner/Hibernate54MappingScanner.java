/*
 * Walks each entity persister of a Hibernate 5.4 session factory and sends an event for each
 * mapping choice it recognizes, such as identity or table identifier generators, hi/lo optimizers,
 * eager, batch or subselect fetching, element collections, unidirectional one-to-many
 * associations, eagerly loaded LOB columns and version column types. scan builds one
 * ScannerContext per persister and then runs the inheritance, cache, identifier and per-attribute
 * checks in that order. Each check is wrapped in an Action passed to the executor field, and
 * findings go out through the sender field; neither field is declared in this class. The
 * ScannerContext holds the per-entity state these checks share: a throwaway instance of the entity
 * class and counters of to-one associations. postScanEntity reads those counters once every
 * attribute has been scanned.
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
 * <code>Hibernate54MappingScanner</code> - Hibernate 5.4 Mapping Scanner
 */
public final class Hibernate54MappingScanner extends AbstractHibernate54Scanner {

    /**
     * Only forwards the configuration context; the executor, sender and dialect used below are not
     * declared in this class.
     */
    public Hibernate54MappingScanner(ConfigContext context) {
        super(context);
    }

    /**
     * Submits one outer Action that walks all persisters; the per-entity checks inside it submit
     * their own nested Actions to the same executor.
     */
    @Override
    public final void scan() {
        executor.execute(new Action() {
            @Override
            public void execute() {
				// Only the map values are used, so the order of this map decides the order in
				// which entities are scanned and reported.
				for (java.util.Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory()
						.getMetamodel().entityPersisters().entrySet()) {
                    // A fresh context per entity keeps the association counters from carrying over
                    // between entities; building it also tries to instantiate the entity class for
                    // the null-collection check.
                    ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
                    scanEntityInheritance(scannerContext);
                    scanEntityCache(scannerContext);
                    scanEntityIdentifier(scannerContext);
                    // getProperties holds the non-identifier attributes, so the identifier is
                    // handled only by scanEntityIdentifier above.
                    for (NonIdentifierAttribute entityAttribute : scannerContext.entityMetamodel.getProperties()) {
                        scanEntityAttribute(entityAttribute, scannerContext);
                    }
                    // Must come after the attribute loop because it reads the many-to-one and
                    // one-to-one counters that scanEntityBasedAssociationAttribute increments.
                    postScanEntity(scannerContext);
                }
           }
        });
    }

    /**
     * Flags table-per-class hierarchies whose union persister spans several tables, and
     * single-table roots whose discriminator has a string type.
     */
    private void scanEntityInheritance(ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityPersister entityPersister = scannerContext.entityPersister;
                if (entityPersister instanceof UnionSubclassEntityPersister) {
                    UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;
                    // isMultiTable filters out union persisters that map only one table, so those
                    // are not reported.
                    if (unionSubclassEntityPersister.isMultiTable()) {
                        sender.send(new TablePerClassInheritanceEvent(scannerContext.entityClass));
                    }
                } else if (entityPersister instanceof SingleTableEntityPersister) {
                    SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;
                    // Only the root of a single-table hierarchy is checked, by comparing the root
                    // and own entity names, so the shared discriminator is reported once per
                    // hierarchy rather than once for each subclass.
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
     * Reports entities that declare a natural identifier but have no natural-id cache; entities
     * without a natural identifier send nothing.
     */
    private void scanEntityCache(ScannerContext scannerContext) {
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
     * Chooses between composite and single-valued identifier scanning. Unlike the other checks,
     * this dispatch runs directly rather than through the executor; each branch wraps its own work
     * in an Action.
     */
    private void scanEntityIdentifier(ScannerContext scannerContext) {
        EntityPersister entityPersister = scannerContext.entityPersister;
        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
        String identifierPropertyName = entityPersister.getIdentifierPropertyName();
        // Nested generators of a composite key are scanned one by one in
        // scanCompositeIdentifierGenerator, which calls back into scanBasicIdentifierGenerator.
        if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
            scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
        } else {
            scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
        }
    }

    /**
     * Classifies one generator and then checks the identifier getter for a primitive return type.
     * It is also called for each sub-generator of a composite key, and then identifierPropertyName
     * is the injector method name rather than the identifier property name.
     */
    private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator,
                                              final String identifierPropertyName,
                                              final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // IdentityGenerator is tested only inside the AbstractPostInsertGenerator branch.
                // Generators that match both get IdentityGeneratorEvent with the dialect's
                // sequence support, and other post-insert generators get PostInsertGeneratorEvent.
                if (identifierGenerator instanceof AbstractPostInsertGenerator) {
                    if (identifierGenerator instanceof IdentityGenerator) {
                        sender.send(new IdentityGeneratorEvent(scannerContext.entityClass, identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName(),
                                dialect.supportsSequences()));
                    } else {
                        sender.send(new PostInsertGeneratorEvent(scannerContext.entityClass,
                                identifierPropertyName,
                                identifierGenerator.getClass().getSimpleName()));
                    }
                } else if (identifierGenerator instanceof SequenceStyleGenerator) {
                    // With no sequence support in the dialect, the same TableGeneratorEvent as for
                    // TableGenerator is sent, with the sequence-support flag passed as false
                    // because that is what the dialect reports.
                    if (!dialect.supportsSequences()) {
                        sender.send(new TableGeneratorEvent(scannerContext.entityClass,
                                identifierPropertyName, false));
                    }
                    // The optimizer is checked for both sequence-style and table generators, so a
                    // hi/lo optimizer is reported whichever of the two backs the identifier.
                    Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                } else if (identifierGenerator instanceof TableGenerator) {
                    sender.send(new TableGeneratorEvent(scannerContext.entityClass,
                            identifierPropertyName, dialect.supportsSequences()));
                    Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
                    scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
                }
                // The primitive check runs after the generator branches, including for generators
                // that match none of them.
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                Getter identifierGetter = entityTuplizer.getIdentifierGetter();
                // A null getter skips the primitive check.
                if (identifierGetter != null) {
                    // Example: an identifier declared as long returns long.class, for which
                    // isPrimitive is true, while Long.class is not primitive, so only the former
                    // is reported.
                    Class identifierClass = identifierGetter.getReturnType();
                    if (identifierClass.isPrimitive()) {
                        // The reported name is read from the persister here, while the generator
                        // events above use the identifierPropertyName argument.
                        sender.send(new PrimitiveIdentifierEvent(scannerContext.entityClass,
                                scannerContext.entityPersister.getIdentifierPropertyName(),
                                identifierClass));
                    }
                }
            }
        });
    }

    /**
     * Scans each nested generator of a composite key and then looks for primitive-typed parts of
     * the key's component.
     */
    private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator,
                                                  final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
                // generationPlans is read by field name through reflection, and the result is
                // checked for null. A null result skips the nested-generator scan but still lets
                // the primitive check below run.
                List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
                        (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
                        ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
                if (generationPlans != null) {
                    for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
                        // Plans lacking either a sub-generator or an injector are skipped, since
                        // the injector supplies the name passed on as the property name.
                        IdentifierGenerator subGenerator = (IdentifierGenerator)
                                ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
                        Setter injector = (Setter)
                                ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");
                        if (subGenerator != null && injector != null) {
                            // The nested call wraps its own Action, so each sub-generator is
                            // classified as if it were a single-valued identifier generator.
                            scanBasicIdentifierGenerator(
                                    subGenerator,
                                    injector.getMethodName(),
                                    scannerContext
                            );
                        }
                    }
                }

                // The component type is taken first from the identifier property. It is then
                // replaced by the identifier mapper type when that is a ComponentType, so the
                // mapper wins when both exist.
                ComponentType componentType = null;
                IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();
                if (identifierProperty != null && identifierProperty.getType() instanceof ComponentType) {
                    componentType = (ComponentType) identifierProperty.getType();
                }

                // getIdentifierMapperType is available on AbstractEntityTuplizer, hence the
                // instanceof test before the cast.
                if (entityTuplizer instanceof AbstractEntityTuplizer) {
                    AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;
                    Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();
                    if (identifierMapperType instanceof ComponentType) {
                        componentType = (ComponentType) identifierMapperType;
                    }
                }
                // With no component type found, no primitive check runs for the composite key.
                if (componentType != null) {
                    ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
                    String[] componentProperties = componentType.getPropertyNames();
                    for (String componentProperty : componentProperties) {
                        // The index is looked up by name so that the getter matches the
                        // component's own property order; e.g. for property names {a, b}, b gives
                        // index 1 and the tuplizer's second getter.
                        int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
                        Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);
                        if (compositeIdentifierGetter != null) {
                            Class identifierClass = compositeIdentifierGetter.getReturnType();
                            if (identifierClass.isPrimitive()) {
                                sender.send(new PrimitiveIdentifierEvent(scannerContext.entityClass,
                                        componentProperty,
                                        identifierClass));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends HiLoOptimizerEvent when the optimizer is either the enhanced HiLoOptimizer or
     * LegacyHiLoAlgorithmOptimizer; any other optimizer, or null, sends nothing.
     */
    private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer,
                                                   final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                if (identifierOptimizer instanceof HiLoOptimizer ||
                        identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
                    sender.send(new HiLoOptimizerEvent(
                            scannerContext.entityClass,
                            scannerContext.entityPersister.getIdentifierPropertyName()
                    ));
                }
            }
        });
    }

    /**
     * Dispatches an attribute by its concrete Hibernate class; attributes of any other class are
     * ignored.
     */
    private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute,
                                     final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // Association attributes are tested first and the branches are exclusive, so an
                // attribute reaches at most one specialized scanner.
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
     * Flags enum attributes stored as text and LOB-like columns that are not lazily loaded.
     */
    private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute,
                                               final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type attributeType = entityAttribute.getType();
				// Enum mappings arrive as a CustomType wrapping Hibernate's EnumType user type, so
				// the LOB branch is reached only for types that are not CustomType.
				if (attributeType instanceof CustomType) {
					UserType userType = ((CustomType) attributeType).getUserType();
					if (userType instanceof EnumType) {
						EnumType enumType = (EnumType) userType;
						int[] sqlTypes = enumType.sqlTypes();
						// Only the first SQL type is checked. VARCHAR there means the enum is
						// stored by name, as with EnumType.STRING, while ordinal storage maps to a
						// numeric type and is not reported.
						if (Types.VARCHAR == sqlTypes[0]) {
							sender.send(new EnumTypeStringEvent(
									scannerContext.entityClass,
									entityAttribute.getName()
							));
						}
					}
				} else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
					// Reached only for a LOB-like type that is not lazy. The event carries whether
					// the column is updatable and whether the entity uses dynamic update, since
					// without dynamic update Hibernate writes every updatable column on each
					// update.
					boolean updatable = entityAttribute.isUpdateable();
					boolean dynamicUpdate = scannerContext.entityMetamodel.isDynamicUpdate();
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
     * Not wrapped in an Action. Reports entities with at least one many-to-one or
     * one-to-one-without-MapsId association when the dialect is SQLServer2005Dialect or a subclass
     * and the entity does not use dynamic update.
     */
    private void postScanEntity(ScannerContext scannerContext) {
        // isAssignableFrom also accepts any dialect class that extends SQLServer2005Dialect, not
        // only that exact class.
        if (SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass())) {
            // Example: two many-to-one attributes and no such one-to-one give counts 2 and 0, so
            // the test is true and both counts go into the event.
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
     * Classifies a type as large by its SQL descriptor class. Only AbstractStandardBasicType
     * exposes a descriptor here, so other types return false.
     */
    private boolean isLobType(Type attributeType) {
        if (attributeType instanceof AbstractStandardBasicType) {
            AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
            SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
            // VARBINARY and LONGNVARCHAR descriptors count alongside BLOB, CLOB and NCLOB, so byte
            // arrays and long text columns are treated the same way as true LOBs.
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
     * Runs the fetching checks on each association attribute. It then classifies the attribute as
     * a to-one kind or, for collections, as an element collection, a many-to-many or a
     * one-to-many, sending an event for each finding and raising the to-one counters that
     * postScanEntity reads.
     */
    private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute,
                                                     final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                // JOIN fetch mode counts as eager straight away. Otherwise a to-one type may still
                // be eager through its own eager flag, or because the target entity is not lazy.
                boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
                AssociationType associationType = entityAttribute.getType();
                if (!eagerFetching) {
                    if (associationType instanceof EntityType) {
                        final EntityType entityType = (EntityType) associationType;
                        // The eager flag is read from EntityType by field name and unboxed;
                        // collection types skip this branch and rely only on the fetch mode.
                        eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");

                        // Resolving the joinable through the session factory yields the target
                        // entity's persister. A target whose metamodel is not lazy cannot be
                        // proxied, so it is treated as eagerly fetched whatever the mapping says.
                        Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
                        if (joinable instanceof EntityPersister) {
                            EntityPersister joinableEntityPersister = (EntityPersister) joinable;
                            if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
                                eagerFetching = true;
                            }
                        }
                    }
                }

                if (eagerFetching) {
                    sender.send(new EagerFetchingEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                }

                // Batch and subselect fetching are reported independently of eagerness and of each
                // other, and both can hold only for collection types.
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

                // The to-one classification also drives the counters, so it is computed for each
                // association before postScanEntity runs.
                ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
                if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
                    sender.send(new OneToOneWithoutMapsIdEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                    ));
                    // Counted as well as reported, so that postScanEntity can include it in the
                    // foreign key locking check.
                    scannerContext.associationInfo.oneToOneWithoutMapsIdCount++;
                } else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
                    // A plain many-to-one is only counted, not reported here.
                    // ONE_TO_ONE_WITH_MAPS_ID matches no branch and falls to the else below, whose
                    // collection test fails, so it is neither reported nor counted.
                    scannerContext.associationInfo.manyToOneCount++;
                } else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
                    // The parent side of a one-to-one is reported unless the entity is
                    // bytecode-enhanced and unwrapProxy is set; e.g. enhanced true with
                    // unwrapProxy false still sends the event, carrying both flags.
                    boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
                    // unwrapProxy is read from the association type by field name and unboxed.
                    boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");
                    if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
                        sender.send(new OneToOneParentSideEvent(
                                scannerContext.entityClass,
                                entityAttribute.getName(),
                                enhancedForLazyLoading,
                                lazyToOneNoProxy
                        ));
                    }
                } else {
                    // Only collections are examined further; to-one kinds not handled above fail
                    // this test and send nothing more.
                    if (entityAttribute.getType().isCollectionType()) {
                        CollectionPersister collectionPersister =
                                entityAttribute.toCollectionDefinition().getCollectionPersister();
                        // Extra-lazy collections are reported before any element classification.
                        if (collectionPersister.isExtraLazy()) {
                            sender.send(new ExtraLazyCollectionEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()
                            ));
                        }

                        // A collection whose element type is not an entity, such as basic values
                        // or embeddables, is an element collection. The list and array forms get
                        // their own event in addition to the general ElementCollectionEvent.
                        if (isElementCollection(collectionPersister)) {
                            // Bags and id-bags count as lists here, so a java.util.List mapped
                            // without an order column is still reported by
                            // ElementCollectionListEvent.
                            if (isList(collectionPersister)) {
                                sender.send(new ElementCollectionListEvent(
                                        scannerContext.entityClass, entityAttribute.getName()));
                            } else if (isArray(collectionPersister)) {
                                sender.send(new ElementCollectionArrayEvent(
                                        scannerContext.entityClass, entityAttribute.getName()));
                            }
                            sender.send(new ElementCollectionEvent(
                                    scannerContext.entityClass, entityAttribute.getName()));
                        } else if (collectionPersister.getElementType() instanceof ManyToOneType) {
                            // A non-inverse one-to-many with no mappedBy property is reported as
                            // unidirectional; the many-to-many branch below is tried only when
                            // this fails.
                            if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
                                sender.send(new UnidirectionalOneToManyEvent(
                                        scannerContext.entityClass, entityAttribute.getName()));
                            } else if (collectionPersister.isManyToMany()) {
                                // A join-table collection can be a true many-to-many or a
                                // unidirectional one-to-many that uses a join table;
                                // getManyToManyAssociationType tells the two apart.
                                ManyToManyAssociationType manyToManyAssociationType =
                                        getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);
                                if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
                                    // BagType marks a List mapped without an order column.
                                    if (entityAttribute.getType() instanceof BagType) {
                                        sender.send(new ManyToManyListEvent(
                                                scannerContext.entityClass, entityAttribute.getName()));
                                    }
                                    // doCascade(DELETE) is true for cascade styles that include
                                    // remove, as with CascadeType.ALL or CascadeType.REMOVE.
                                    if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
                                        sender.send(new ManyToManyCascadeRemoveEvent(
                                                scannerContext.entityClass, entityAttribute.getName()));
                                    }
                                    // For a mutable inverse many-to-many, add and remove helpers
                                    // are looked up first on the element class against this class.
                                    // Only if those are incomplete is this class checked against
                                    // the element class, and the event reports what that second
                                    // lookup found missing.
                                    if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
                                        Class parentEntityClass = scannerContext.entityClass;
                                        Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                        BidirectionalSynchronizationMethodStatus thisEntityClassMethodStatus =
                                                getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
                                        // Example: if the element class has an add helper but no
                                        // remove helper, the status is not valid, so this class is
                                        // checked. If this class lacks only the remove helper, the
                                        // event carries add missing false and remove missing true.
                                        if (!thisEntityClassMethodStatus.isValid()) {
                                            BidirectionalSynchronizationMethodStatus thatEntityClassMethodStatus =
                                                    getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                            if (!thatEntityClassMethodStatus.isValid()) {
                                                sender.send(new BidirectionalSynchronizationEvent(
                                                        scannerContext.entityClass,
                                                        entityAttribute.getName(),
                                                        childEntityClass,
                                                        thatEntityClassMethodStatus.isAddMethodMissing(),
                                                        thatEntityClassMethodStatus.isRemoveMethodMissing() ));
                                            }
                                        }
                                    }
                                } else if (manyToManyAssociationType ==
                                        ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                                    // A join-table one-to-many gets its own event and none of the
                                    // many-to-many checks above.
                                    sender.send(new UnidirectionalOneToManyJoinTableEvent(
                                            scannerContext.entityClass, entityAttribute.getName()));
                                }
                            } else {
                                // Other entity collections, such as a one-to-many with mappedBy,
                                // check only this class for add and remove helpers against the
                                // element class; immutable collections are skipped.
                                if (collectionPersister.isMutable()) {
                                    Class parentEntityClass = scannerContext.entityClass;
                                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
                                    BidirectionalSynchronizationMethodStatus thisEntityClassMethodStatus =
                                            getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
                                    if (!thisEntityClassMethodStatus.isValid()) {
                                        sender.send(new BidirectionalSynchronizationEvent(
                                                scannerContext.entityClass,
                                                entityAttribute.getName(),
                                                childEntityClass,
                                                thisEntityClassMethodStatus.isAddMethodMissing(),
                                                thisEntityClassMethodStatus.isRemoveMethodMissing() ));
                                    }
                                }
                            }
                        }

                        // Runs for each collection attribute, whether its elements are entities or
                        // not, after the classification above.
                        if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
                            sender.send(new NullCollectionEvent(
                                    scannerContext.entityClass,
                                    entityAttribute.getName()));
                        }

                    }
                }
            }
        });
    }

    /**
     * Reports a version attribute by the JDBC type of its SQL descriptor; versions of other SQL
     * types, or not typed by AbstractStandardBasicType, send nothing.
     */
    private void scanVersionProperty(final VersionProperty versionProperty,
                                     final ScannerContext scannerContext) {
        executor.execute(new Action() {
            @Override
            public void execute() {
                Type versionType = versionProperty.getType();
                if (versionType instanceof AbstractStandardBasicType) {
                    AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) versionType;
                    SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
                    // Example: an int or Integer version maps to Types.INTEGER and gives
                    // IntegerVersionColumnSizeEvent, and a long maps to Types.BIGINT and gives
                    // LongVersionColumnSizeEvent.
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
     * Any element type other than EntityType counts, so basic, embeddable and other non-entity
     * elements all make an element collection.
     */
    private boolean isElementCollection(CollectionPersister collectionPersister) {
        return !(collectionPersister.getElementType() instanceof EntityType);
    }

    /**
     * Any of the three list-shaped collection types returns true and leads to
     * ElementCollectionListEvent; other collection types return false.
     */
    private boolean isList(CollectionPersister collectionPersister) {
        CollectionType collectionType = collectionPersister.getCollectionType();
        return collectionType instanceof BagType ||
                collectionType instanceof ListType ||
                collectionType instanceof IdentifierBagType;
    }

    /**
     * Consulted at the call site only after isList has returned false.
     */
    private boolean isArray(CollectionPersister collectionPersister) {
        return collectionPersister.getCollectionType() instanceof ArrayType;
    }

    /**
     * Classifies a to-one association. A ManyToOneType marked as a logical one-to-one is with
     * MapsId when the owning entity's identifier comes from a ForeignGenerator tied to this
     * property or the type references the primary key, and without MapsId when no ForeignGenerator
     * is used. A OneToOneType pointing to the parent is the parent side.
     */
    private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
        AssociationType associationType = entityAttribute.getType();
        if (associationType instanceof ManyToOneType) {
            ManyToOneType manyToOneType = (ManyToOneType) associationType;
            if (manyToOneType.isLogicalOneToOne()) {
                IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
                // With no foreign identifier generator, the entity keeps its own primary key, so
                // the one-to-one is recorded as lacking MapsId.
                if (!(identifierGenerator instanceof ForeignGenerator)) {
                    return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
                } else {
                    ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
                    // If a ForeignGenerator exists but neither condition holds, control falls
                    // through to MANY_TO_ONE below, not to ONE_TO_ONE_WITHOUT_MAPS_ID.
                    if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName())
                            || manyToOneType.isReferenceToPrimaryKey()) {
                        return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
                    }
                }
            }
            return ToOneAssociationType.MANY_TO_ONE;
        } else if (associationType instanceof OneToOneType) {
            OneToOneType oneToOneType = (OneToOneType) associationType;
            // Only a OneToOneType whose foreign key direction is TO_PARENT counts as the parent
            // side; other one-to-one types fall through to NOT_AVAILABLE.
            if (oneToOneType.isOneToOne() && oneToOneType.getForeignKeyDirection() == ForeignKeyDirection.TO_PARENT) {
                return ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE;
            }
        }
        // Collections and any other association type end here, which sends the caller into its
        // collection branch.
        return ToOneAssociationType.NOT_AVAILABLE;
    }

    /**
     * True for a one-to-many that is not inverse and has no mappedBy property; a null or an empty
     * mappedBy both count as none.
     */
    private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
        return collectionPersister.isOneToMany() &&
                !collectionPersister.isInverse() &&
                StringUtils.isNullOrEmpty(collectionPersister.getMappedByProperty());
    }

    /**
     * Resolves the collection persister through the session factory and reports batch fetching
     * when its batch size is above zero; to-one types return false without the lookup.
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
     * Same lookup as usesBatchFetch, but returns whether the collection persister is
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
     * Separates a true many-to-many from a unidirectional one-to-many that uses a join table. A
     * null mappedBy means many-to-many outright. Otherwise the element entity's collections are
     * searched for one whose mappedBy names this attribute and that uses the same join table.
     * Failing that, the JPA annotation on the attribute's field or getter decides, with
     * MANY_TO_MANY as the default.
     */
    private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute,
                                                                   CollectionPersister collectionPersister,
                                                                   ScannerContext scannerContext) {
        String mappedByProperty = collectionPersister.getMappedByProperty();
        if (mappedByProperty == null) {
            return ManyToManyAssociationType.MANY_TO_MANY;
        }

        // The element persister, read through BasicCollectionPersister, describes the entity on
        // the other side of the join table.
        EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
        EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
        for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
            if (otherSideAttribute.getType().isCollectionType()) {
                AssociationAttributeDefinition otherSideAssociationAttributeDefinition =
                        (AssociationAttributeDefinition) otherSideAttribute;
                CollectionPersister otherSideCollectionPersister =
                        otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();
                // A matching collection on the other side must name this attribute in mappedBy and
                // share the same table; e.g. both sides resolving to table post_tag return
                // MANY_TO_MANY.
                if (entityAttribute.getName()
                        .equals(otherSideCollectionPersister.getMappedByProperty())) {
                    // For collection types the associated joinable is the collection persister, so
                    // these are the collection table names of the two sides.
                    String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                    String otherSideTableName = ((EntityBasedAssociationAttribute) otherSideAttribute).getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
                    if (tableName.equals(otherSideTableName)) {
                        return ManyToManyAssociationType.MANY_TO_MANY;
                    }
                }
            }
        }

        // With no matching other side, the attribute's own JPA annotation decides; the member is
        // the one behind the entity tuplizer's getter.
        Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
        if (entityAttributeMember instanceof Field) {
            Field entityAttributeField = (Field) entityAttributeMember;
            // OneToMany is tested before ManyToMany, so an attribute carrying both annotations is
            // classed as a unidirectional one-to-many.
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

        // Members with neither annotation, or that are neither a Field nor a Method, default to
        // MANY_TO_MANY.
        return ManyToManyAssociationType.MANY_TO_MANY;
    }

    /**
     * Finds the attribute's index by name in the owning entity's metamodel, then returns the
     * reflective Field or Method behind the tuplizer getter at that index.
     */
    private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
        EntityPersister entityPersister = entityAttribute.getSource();
        EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
        int entityAttributeIndex =
                entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
        return entityTuplizer.getGetter(entityAttributeIndex).getMember();
    }

    /**
     * Builds the status from two reflective lookups on thisEntityClass for methods starting with
     * add and with remove in relation to thatEntityClass; an empty result marks that helper as
     * missing.
     */
    private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(
            Class thisEntityClass, Class thatEntityClass) {
        return new BidirectionalSynchronizationMethodStatus(
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
                ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
        );
    }

    /**
     * Uses the instance created in ScannerContext. A null entity, or no field found under the
     * attribute name, returns false. Only a field holding null right after construction counts: a
     * collection field with no initializer is reported, while one initialized to an empty
     * collection is not.
     */
    private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute,
                                              ScannerContext scannerContext) {
        Object entity = scannerContext.entity;
        if (entity != null) {
            Field attributeField =
                    ReflectionUtils.getFieldOrNull(scannerContext.entityClass, entityAttribute.getName());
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
     * Result of getManyToManyAssociationType; only MANY_TO_MANY gets the list, cascade-remove and
     * synchronization checks.
     */
    private enum ManyToManyAssociationType {
        MANY_TO_MANY,
        UNIDIRECTIONAL_ONE_TO_MANY
    }

    /**
     * Result of getToOneAssociationType. MANY_TO_ONE and ONE_TO_ONE_WITHOUT_MAPS_ID feed the
     * counters, and PARENT_SIDE_ONE_TO_ONE gets its own check. The other two fall to the
     * collection branch, which acts only on collection types.
     */
    private enum ToOneAssociationType {
        MANY_TO_ONE,
        ONE_TO_ONE_WITH_MAPS_ID,
        ONE_TO_ONE_WITHOUT_MAPS_ID,
        PARENT_SIDE_ONE_TO_ONE,
        NOT_AVAILABLE
    }

    /**
     * Records which of the add and remove helpers were not found; isValid requires both to be
     * present.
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
         * Example: addMethodMissing false and removeMethodMissing true gives false, so the caller
         * either checks the other class or reports.
         */
        boolean isValid() {
            return !addMethodMissing && !removeMethodMissing;
        }
    }

    /**
     * Per-entity state shared by all checks for one persister; scan makes a new context for each
     * entity.
     */
    private static final class ScannerContext {

        private final SessionFactoryImplementor sessionFactory;

        private final EntityPersister entityPersister;

        private final EntityMetamodel entityMetamodel;

        private final Class entityClass;

        /**
         * Instance used only to read field initial values; when newInstanceOrNull returns null,
         * the null-collection check reports nothing for this entity.
         */
        private final Object entity;

        /**
         * Mutable counters filled during the attribute scan and read afterwards by postScanEntity.
         */
        private final AssociationInfo associationInfo = new AssociationInfo();

        private ScannerContext(EntityPersister entityPersister) {
            this.sessionFactory = entityPersister.getFactory();
            this.entityPersister = entityPersister;
            this.entityMetamodel = entityPersister.getEntityMetamodel();
            this.entityClass = entityPersister.getMappedClass();
            // An instance built here exposes field initial values to isCollectionNullByDefault.
            this.entity = ReflectionUtils.newInstanceOrNull(this.entityClass);
        }

        static class AssociationInfo {

            /**
             * Raised once for each many-to-one association attribute of the entity.
             */
            private int manyToOneCount;

            /**
             * Raised once for each one-to-one attribute classified as lacking MapsId.
             */
            private int oneToOneWithoutMapsIdCount;

            /**
             * True when either counter is positive; e.g. counts 0 and 1 give true, and 0 and 0
             * give false.
             */
            boolean hasManyToOneOrOneToOneWithoutMapsId() {
                return this.manyToOneCount > 0 || this.oneToOneWithoutMapsIdCount > 0;
            }
        }
    }

    @Override
    public final int getSignature() {
        return 2137312637;
    }
}
