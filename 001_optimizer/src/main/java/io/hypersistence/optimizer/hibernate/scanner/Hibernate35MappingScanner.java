/*
 * Walks every entity persister that a Hibernate session factory has built and raises mapping
 * events about inheritance, identifier generation, basic attributes, associations, version columns
 * and SQL Server foreign-key locking. scan reads the persister map by reflection and builds one
 * ScannerContext per persister. It passes that context through the inheritance, identifier,
 * per-attribute and version checks, then through postScanEntity. Each check is wrapped in an
 * Action handed to the inherited executor, and every finding goes through sendEvent, which fills
 * in the entity name for map-typed entities before forwarding to the sender. The context's
 * AssociationInfo counters are written while attributes are scanned and read only in
 * postScanEntity, so that call has to stay after the attribute loop.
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
import org.hibernate.usertype.UserType;

/**
 * {@link Hibernate35MappingScanner} - Hibernate {@link org.hibernate.cfg.Mappings} scanner.
 */
public final class Hibernate35MappingScanner
  extends AbstractHibernate35Scanner {

  /**
   * executor, dialect, sender and getSessionFactory are used throughout but not declared here, so
   * they come from the base type that this constructor initialises with the context.
   */
  public Hibernate35MappingScanner(ConfigContext context) {
    super(context);
  }

  @Override
  public final int getSignature() {
    return -173352958;
  }

  @Override
  public final void scan() {
    // The whole per-entity loop is submitted as one Action, and every check it calls submits its
    // own nested Action through the same executor.
    executor.execute(new Action() {
      @Override
      public void execute() {
        // Only the persisters are used; the map keys are ignored.
        for(Map.Entry<String, EntityPersister> entityPersisterMapEntry : getEntityPersisters().entrySet()) {

          // A new context per persister keeps the association counters per entity, so each
          // entity's postScanEntity sees only its own many-to-one and one-to-one counts.
          ScannerContext scannerContext = new ScannerContext(
              entityPersisterMapEntry.getValue()
          );

          scanEntityInheritance(scannerContext);

          scanEntityIdentifier(scannerContext);

          StandardProperty[] entityAttributes = scannerContext.entityMetamodel.getProperties();
          // i mirrors the position of entityAttribute in the array returned by getProperties,
          // which is the index space the persister's version-property index refers to.
          int i = 0;
          for(StandardProperty entityAttribute : entityAttributes) {
            scanEntityAttribute(entityAttribute, scannerContext);

            // Matches only the attribute whose array position equals the persister's
            // version-property index. An entity without a version attribute therefore never
            // reaches scanVersionProperty, and at most one attribute per entity does.
            if(scannerContext.entityPersister.getVersionProperty() == i) {
              scanVersionProperty(entityAttribute, scannerContext);
            }

            i++;
          }

          // Reads the counters that scanEntityBasedAssociationAttribute increments, so it must
          // follow the attribute loop above.
          postScanEntity(scannerContext);
        }
      }
    });
  }
  /**
   * The session factory keeps its persisters in a private field that is read here by name. The
   * unchecked cast assumes that field holds a map whose values are EntityPersister instances.
   */
  private Map<String, EntityPersister> getEntityPersisters() {
    return (Map<String, EntityPersister>)
        ReflectionUtils.getFieldValue(
            getSessionFactory(),
            "entityPersisters"
        );
  }

  /**
   * Raises at most one inheritance event per persister, depending on whether it is a
   * union-subclass or a single-table persister; other persister kinds raise nothing.
   */
  private void scanEntityInheritance(ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        EntityPersister entityPersister = scannerContext.entityPersister;

        if(entityPersister instanceof UnionSubclassEntityPersister) {
          UnionSubclassEntityPersister unionSubclassEntityPersister = (UnionSubclassEntityPersister) entityPersister;

          // A union-subclass persister reports table-per-class inheritance only when it spans more
          // than one table.
          if ( unionSubclassEntityPersister.isMultiTable()) {
            sendEvent(scannerContext, new TablePerClassInheritanceEvent(scannerContext.entityClass));
          }
        }
        else if(entityPersister instanceof SingleTableEntityPersister) {
          SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) entityPersister;

          // Requiring the root entity name to equal this persister's entity name means only the
          // hierarchy root reports a string discriminator. With a root and two subclasses, one
          // event is raised instead of three.
          if (singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
              singleTableEntityPersister.getDiscriminatorType() instanceof StringType
          ) {
            sendEvent(scannerContext, new StringDiscriminatorTypeEvent(scannerContext.entityClass));
          }
        }
      }
    });
  }

  /**
   * Composite identifiers go through their nested generation plans; every other generator is
   * classified directly under the entity's identifier property name.
   */
  private void scanEntityIdentifier(ScannerContext scannerContext) {
    EntityPersister entityPersister = scannerContext.entityPersister;
    IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
    final String identifierPropertyName = entityPersister.getIdentifierPropertyName();

    if (identifierGenerator
        instanceof CompositeNestedGeneratedValueGenerator
    ) {
      scanCompositeIdentifierGenerator(
          (CompositeNestedGeneratedValueGenerator) identifierGenerator,
          scannerContext
      );
    } else {
      scanBasicIdentifierGenerator(
          identifierGenerator,
          identifierPropertyName,
          scannerContext
      );
    }
  }

  /**
   * Classifies one identifier generator and raises its events. It is also called once per
   * sub-generator of a composite identifier, with that sub-attribute's name. The primitive-type
   * check at the end always inspects the entity's own identifier getter, whatever generator was
   * passed in.
   */
  private void scanBasicIdentifierGenerator(
      final IdentifierGenerator identifierGenerator,
      final String identifierPropertyName,
      final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        // Post-insert generators are tested first. IdentityGenerator gets its own event carrying
        // whether the dialect supports sequences; any other post-insert generator gets the generic
        // post-insert event.
        if(identifierGenerator instanceof AbstractPostInsertGenerator) {

          if (identifierGenerator instanceof IdentityGenerator) {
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
            sendEvent(
                scannerContext,
                new PostInsertGeneratorEvent(
                    scannerContext.entityClass,
                    identifierPropertyName,
                    identifierGenerator.getClass().getSimpleName()
                )
            );
          }

        } else if(identifierGenerator instanceof SequenceStyleGenerator) {
          // Without dialect sequence support this generator is backed by a table, so a
          // table-generator event is raised with false as its sequence-support flag. The optimizer
          // check below runs in both cases.
          if(!dialect.supportsSequences()) {
            sendEvent(
                scannerContext,
                new TableGeneratorEvent(
                    scannerContext.entityClass,
                    identifierPropertyName,
                    false
                )
            );
          }

          SequenceStyleGenerator sequenceStyleGenerator = (SequenceStyleGenerator) identifierGenerator;
          Optimizer identifierOptimizer = sequenceStyleGenerator.getOptimizer();

          scanEntitySequenceBasedIdentifier(
              identifierOptimizer,
              scannerContext
          );
        } else if(identifierGenerator instanceof TableGenerator) {
          // The enhanced table generator always raises a table-generator event, then has its
          // optimizer checked for hi/lo the same way a sequence-style generator does.
          TableGenerator tableGenerator = (TableGenerator) identifierGenerator;

          sendEvent(
              scannerContext,
              new TableGeneratorEvent(
                  scannerContext.entityClass,
                  identifierPropertyName,
                  dialect.supportsSequences()
              )
          );

          Optimizer identifierOptimizer = tableGenerator.getOptimizer();

          scanEntitySequenceBasedIdentifier(
              identifierOptimizer,
              scannerContext
          );
        } else if(identifierGenerator instanceof MultipleHiLoPerTableGenerator || identifierGenerator instanceof TableHiLoGenerator) {
          // TableHiLoGenerator extends the legacy org.hibernate.id.TableGenerator, so this branch
          // has to come before the plain legacy check. Otherwise hi/lo generators would get only
          // the table event and never the hi/lo event.
          sendEvent(
              scannerContext,
              new TableGeneratorEvent(
                  scannerContext.entityClass,
                  identifierPropertyName,
                  dialect.supportsSequences()
              )
          );

          sendEvent(
              scannerContext,
              new HiLoOptimizerEvent(
                  scannerContext.entityClass,
                  scannerContext.entityPersister.getIdentifierPropertyName()
              )
          );
        } else if(identifierGenerator instanceof org.hibernate.id.TableGenerator) {
          // The fully qualified name distinguishes the legacy table generator from the imported
          // enhanced TableGenerator; it raises only the table-generator event.
          sendEvent(
              scannerContext,
              new TableGeneratorEvent(
                  scannerContext.entityClass,
                  identifierPropertyName,
                  dialect.supportsSequences()
              )
          );
        }

        EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);
        // The POJO tuplizer's identifier getter may be null, for example when there is no single
        // identifier property, so the primitive check is skipped in that case.
        Getter identifierGetter = entityTuplizer.getIdentifierGetter();

        if(identifierGetter != null) {
          Class identifierClass = identifierGetter.getReturnType();
          // A primitive return type such as long is reported; wrapper types such as Long are not.
          if ( identifierClass.isPrimitive() ) {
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
   * Scans the sub-generators inside a composite identifier, then checks each component of the
   * composite key for primitive types.
   */
  private void scanCompositeIdentifierGenerator(
      final CompositeNestedGeneratedValueGenerator identifierGenerator,
      final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        EntityTuplizer entityTuplizer = scannerContext.entityMetamodel.getTuplizer(EntityMode.POJO);

        // generationPlans, subGenerator and injector are private fields read by name. A null
        // result skips that plan or the whole loop instead of failing.
        List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans =
            (List<CompositeNestedGeneratedValueGenerator.GenerationPlan>)
                ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");

        if(generationPlans != null) {
          for(CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
            IdentifierGenerator subGenerator =
                (IdentifierGenerator) ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");

            Setter injector = (Setter) ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");

            if(subGenerator != null && injector != null) {
              // The injector's method name becomes the attribute name in any events raised for
              // that sub-generator.
              String attributeName = injector.getMethodName();

              scanBasicIdentifierGenerator(
                  subGenerator,
                  attributeName,
                  scannerContext
              );
            }
          }
        }

        ComponentType componentType = null;

        // The component type comes first from the identifier property's own type.
        IdentifierProperty identifierProperty = scannerContext.entityMetamodel.getIdentifierProperty();

        if(identifierProperty != null) {
          Type identifierType = identifierProperty.getType();
          if(identifierType instanceof ComponentType) {
            componentType = (ComponentType) identifierType;
          }
        }

        if(entityTuplizer instanceof AbstractEntityTuplizer) {
          AbstractEntityTuplizer abstractEntityTuplizer = (AbstractEntityTuplizer) entityTuplizer;

          // When the tuplizer exposes a component-typed identifier mapper, it replaces the
          // identifier property's component. If both exist, the mapper's properties are the ones
          // checked.
          Type identifierMapperType = abstractEntityTuplizer.getIdentifierMapperType();

          if(identifierMapperType instanceof ComponentType) {
            componentType = (ComponentType) identifierMapperType;
          }
        }

        if(componentType != null) {
          // Component getters are looked up by each property's index within the component, so
          // names and getters stay aligned.
          ComponentTuplizer componentTuplizer =
              (ComponentTuplizer) componentType.getTuplizerMapping().getTuplizer(EntityMode.POJO);

          String[] componentProperties = componentType.getPropertyNames();
          for ( String componentProperty : componentProperties ) {
              int componentPropertyIndex = componentType.getPropertyIndex(componentProperty);
              Getter compositeIdentifierGetter = componentTuplizer.getGetter(componentPropertyIndex);

              if(compositeIdentifierGetter != null) {
                  Class identifierClass = compositeIdentifierGetter.getReturnType();

                  // Example: a composite key with fields long a and Long b raises one event, for a
                  // only.
                  if ( identifierClass.isPrimitive() ) {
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
   * Raises a hi/lo event when the optimizer of a sequence-style or enhanced table generator uses
   * the hi/lo algorithm.
   */
  private void scanEntitySequenceBasedIdentifier(
      final Optimizer identifierOptimizer,
      final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        // The legacy hi/lo optimizer class is loaded by name. A null result, when it cannot be
        // loaded, simply drops that half of the test.
        Class<? extends OptimizerFactory.OptimizerSupport> legacyHiLoOptimizerClass = ReflectionUtils.<OptimizerFactory.OptimizerSupport>getClassOrNull(
          "org.hibernate.id.enhanced.OptimizerFactory$LegacyHiLoAlgorithmOptimizer"
        );

        // HiLoOptimizer is matched by instanceof; the legacy class uses isAssignableFrom, so
        // subclasses of either are reported too.
        if(identifierOptimizer instanceof OptimizerFactory.HiLoOptimizer ||
            (
                legacyHiLoOptimizerClass != null &&
                legacyHiLoOptimizerClass.isAssignableFrom(identifierOptimizer.getClass())
            )
        ) {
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
   * Any association type, including collections and to-one types, goes to the association scan;
   * everything else is treated as a basic attribute.
   */
  private void scanEntityAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        Type attributeType = entityAttribute.getType();

        if(attributeType instanceof AssociationType) {
          scanEntityBasedAssociationAttribute(
              entityAttribute,
              scannerContext
          );
        } else {
          scanEntityBasedBasicAttribute(
              entityAttribute,
              scannerContext
          );
        }
      }
    });
  }

  private void scanEntityBasedBasicAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        Type attributeType = entityAttribute.getType();

        // Enums reach Hibernate wrapped in a CustomType, so the EnumType is found through
        // getUserType.
        if(attributeType instanceof CustomType) {

          UserType userType = ((CustomType) attributeType).getUserType();

          if(userType instanceof EnumType) {
            EnumType enumType = (EnumType) userType;

            int sqlTypes[] = enumType.sqlTypes();

            // Only the first SQL type is read. An enum whose first column type is VARCHAR, meaning
            // it is stored by name, is reported.
            if(java.sql.Types.VARCHAR == sqlTypes[0]) {
              sendEvent(
                  scannerContext,
                  new EnumTypeStringEvent(
                      scannerContext.entityClass,
                      entityAttribute.getName()
                  )
              );
            }
          }

        } else if (isLobType(attributeType) && !entityAttribute.isLazy()) {
          // Reached only for non-lazy attributes whose single column has a large SQL type. The
          // event records whether the column is updatable and whether the entity uses dynamic
          // update, since both affect whether the large value is rewritten on every update.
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

  private void postScanEntity(ScannerContext scannerContext) {
    // Applies only when the dialect is SQLServerDialect or a subclass and the entity has at least
    // one many-to-one or one-to-one-without-MapsId association, counted during the attribute scan.
    if(SQLServerDialect.class.isAssignableFrom(dialect.getClass()) && scannerContext.associationInfo.hasManyToOneOrOneToOneWithoutMapsId()) {
      // Entities already using dynamic update are not reported; otherwise the event carries both
      // association counts.
      if(!scannerContext.entityMetamodel.isDynamicUpdate()) {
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
  }

  /**
   * Returns true only for attributes mapped to exactly one column whose JDBC type is one of the
   * large binary or character types listed. Multi-column types such as components always return
   * false.
   */
  private boolean isLobType(Type attributeType) {
    if (attributeType.getColumnSpan(
        getSessionFactory()
    ) == 1) {
      int sqlType = attributeType.sqlTypes(
          getSessionFactory()
      )[0];

      switch (sqlType) {
        case Types.BLOB:
        case Types.CLOB:
        case Types.NCLOB:
        case Types.LONGVARCHAR:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.LONGNVARCHAR:
          return true;
      }
    }
    return false;
  }

  private void scanEntityBasedAssociationAttribute(final StandardProperty entityAttribute, final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        // A JOIN fetch mode counts as eager for any association kind, including collections.
        boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
        Type associationType = entityAttribute.getType();

        // For entity associations that are not join-fetched, two more sources can still make them
        // eager: the type's own eager flag and the target entity's laziness.
        if(!eagerFetching && associationType instanceof EntityType) {
          EntityType entityType = (EntityType) associationType;
          // eager is a private field of EntityType read by name; its Boolean value replaces the
          // false computed above.
          eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
          Joinable joinable = entityType.getAssociatedJoinable(((EntityPersister)scannerContext.entityPersister).getFactory());

          if(joinable instanceof EntityPersister) {
            EntityPersister joinableEntityPersister = (EntityPersister) joinable;
            // A target entity mapped as non-lazy cannot be proxied, so the association counts as
            // eager even when both checks above said otherwise.
            if(!joinableEntityPersister.getEntityMetamodel().isLazy()) {
              eagerFetching = true;
            }
          }
        }

        if(eagerFetching) {
          sendEvent(
              scannerContext,
              new EagerFetchingEvent(
                  scannerContext.entityClass,
                  entityAttribute.getName()
              )
          );
        }

        // The batch and sub-select checks apply only to collection-typed attributes. They are
        // evaluated independently of eager fetching, so one collection can raise all three events.
        if(usesBatchFetch(entityAttribute, scannerContext)) {
          sendEvent(
              scannerContext,
              new BatchFetchingEvent(
                  scannerContext.entityClass,
                  entityAttribute.getName()
              )
          );
        }

        if(usesSubSelectFetch(entityAttribute, scannerContext)) {
          sendEvent(
              scannerContext,
              new SubSelectFetchingEvent(
                  scannerContext.entityClass,
                  entityAttribute.getName()
              )
          );
        }

        // Classifies to-one associations; collections and unmatched cases come back as
        // NOT_AVAILABLE and fall through to the collection branch below.
        ToOneAssociationType toOneAssociationType = getToOneAssociationType(
            entityAttribute,
            scannerContext.entityPersister
        );

        if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
          sendEvent(
              scannerContext,
              new OneToOneWithoutMapsIdEvent(
                  scannerContext.entityClass,
                  entityAttribute.getName()
              )
          );

          // One-to-one-without-MapsId associations raise their own event and also feed the SQL
          // Server locking check in postScanEntity.
          ++scannerContext.associationInfo.oneToOneWithoutMapsIdCount;
        } else if(ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
          // Many-to-one associations raise nothing here; they are only counted for postScanEntity.
          ++scannerContext.associationInfo.manyToOneCount;
        } else if(ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
          // Checks whether the entity class is instrumented for field interception, meaning
          // bytecode enhancement.
          boolean enhancedForLazyLoading = FieldInterceptionHelper.isInstrumented(scannerContext.entityClass);

          // unwrapProxy is a private field of the association type read by name; it is the
          // no-proxy lazy-to-one setting.
          boolean lazyToOneNoProxy = (boolean) ReflectionUtils.getFieldValue(associationType, "unwrapProxy");

          // The parent side of a one-to-one is reported unless both conditions hold. Example:
          // enhanced but without no-proxy gives true || false, so the event is raised with
          // enhanced=true and noProxy=false.
          if(!enhancedForLazyLoading || !lazyToOneNoProxy) {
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
        } else if(entityAttribute.getType().isCollectionType()) {
          // The collection persister is looked up by the collection's role, which is unique per
          // owning entity and attribute.
          CollectionType collectionType = (CollectionType) entityAttribute.getType();

          CollectionPersister collectionPersister =
              scannerContext.sessionFactory.getCollectionPersister(
                  collectionType.getRole()
              );

          if(collectionPersister.isExtraLazy()) {
            sendEvent(
                scannerContext,
                new ExtraLazyCollectionEvent(
                    scannerContext.entityClass,
                    entityAttribute.getName()
                )
            );
          }

          // Any collection whose elements are not entities, including basic values and
          // embeddables, is an element collection. It always gets the general event, plus a list
          // or array event when the collection type matches.
          if(isElementCollection(collectionPersister)) {
            if(isList(collectionPersister)) {
              sendEvent(
                  scannerContext,
                  new ElementCollectionListEvent(
                      scannerContext.entityClass,
                      entityAttribute.getName()
                  )
              );
            }
            else if(isArray(collectionPersister)) {
              sendEvent(
                  scannerContext,
                  new ElementCollectionArrayEvent(
                      scannerContext.entityClass,
                      entityAttribute.getName()
                  )
              );
            }

            sendEvent(
                scannerContext,
                new ElementCollectionEvent(
                    scannerContext.entityClass,
                    entityAttribute.getName()
                )
            );
          } else if(collectionPersister.getElementType() instanceof ManyToOneType){
            // A non-inverse one-to-many persister is a unidirectional one-to-many joined through a
            // column on the child table.
            if(isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
              sendEvent(
                  scannerContext,
                  new UnidirectionalOneToManyEvent(
                      scannerContext.entityClass,
                      entityAttribute.getName()
                  )
              );
            } else {
              // Join-table collections use a many-to-many persister even when the attribute is
              // annotated @OneToMany, so the annotation decides how it is reported.
              if(collectionPersister.isManyToMany()) {
                ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(
                    entityAttribute,
                    collectionPersister
                );

                if(manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {

                  // A bag type is what a java.util.List without an order column maps to.
                  if( entityAttribute.getType() instanceof BagType) {
                    sendEvent(
                        scannerContext,
                        new ManyToManyListEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                        )
                    );
                  }

                  // Reported when the cascade style includes delete, which covers both REMOVE and
                  // ALL.
                  if(entityAttribute.getCascadeStyle().doCascade(CascadingAction.DELETE)) {
                    sendEvent(
                        scannerContext,
                        new ManyToManyCascadeRemoveEvent(
                            scannerContext.entityClass,
                            entityAttribute.getName()
                        )
                    );
                  }

                  // Only the inverse, mutable side of a many-to-many is checked for add and remove
                  // helper methods.
                  if(collectionPersister.isInverse() && collectionPersister.isMutable()) {
                    Class parentEntityClass = scannerContext.entityClass;
                    Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                    // The child class is searched first. The parent class is searched only if the
                    // child lacks either helper, and the event, with its missing-method flags,
                    // reflects the parent's result.
                    BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
                        childEntityClass,
                        parentEntityClass
                    );

                    if(!bidirectionalSynchronizationMethodStatus.isValid()) {
                      bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
                          parentEntityClass,
                          childEntityClass
                      );

                      if(!bidirectionalSynchronizationMethodStatus.isValid()) {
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
                } else if(manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
                  // A @OneToMany mapped through a join table is reported here instead of going
                  // through the many-to-many checks.
                  sendEvent(
                      scannerContext,
                      new UnidirectionalOneToManyJoinTableEvent(
                          scannerContext.entityClass,
                          entityAttribute.getName()
                      )
                  );
                }
              } else {
                // Reaching this point means the persister is neither a non-inverse one-to-many nor
                // a many-to-many. Only mutable collections are checked, and only the parent class
                // is searched for helpers.
                if (collectionPersister.isMutable()) {
                  Class parentEntityClass = scannerContext.entityClass;
                  Class childEntityClass = collectionPersister.getElementType().getReturnedClass();

                  BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(
                      parentEntityClass,
                      childEntityClass
                  );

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
            }
          }

          // Runs for every collection attribute, whatever branch was taken above. It is reported
          // only when a sample instance could be created and the field starts out null.
          if(isCollectionNullByDefault(entityAttribute, scannerContext)) {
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
   * Only single-column version types are classified. Multi-column types and any other SQL type
   * raise nothing.
   */
  private void scanVersionProperty(final StandardProperty versionProperty, final ScannerContext scannerContext) {
    executor.execute(new Action() {
      @Override
      public void execute() {
        Type versionType = versionProperty.getType();

        // The SQL type is resolved through the session factory; only the first entry is read,
        // which is the sole entry when the span is 1.
        if(versionType.getColumnSpan(
            getSessionFactory()
        ) == 1) {
          int sqlType = versionType.sqlTypes(
              getSessionFactory()
          )[0];

          // TIMESTAMP, INTEGER and -5 each map to exactly one event; the checks are exclusive, so
          // at most one is raised.
          if(java.sql.Types.TIMESTAMP == sqlType) {
            sendEvent(
                scannerContext,
                new TimestampVersionEvent(
                    scannerContext.entityClass,
                    versionProperty.getName()
                )
            );
          } else if(java.sql.Types.INTEGER == sqlType) {
            sendEvent(
                scannerContext,
                new IntegerVersionColumnSizeEvent(
                    scannerContext.entityClass,
                    versionProperty.getName()
                )
            );
          } else if(-5 == sqlType) {
            // The third branch matches the raw JDBC code -5.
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
   * Returns true for every element type that is not an entity, such as basic values and
   * components.
   */
  private boolean isElementCollection(CollectionPersister collectionPersister) {
    if( collectionPersister.getElementType() instanceof EntityType) {
      return false;
    }

    return true;
  }

  /**
   * Bags, lists and identifier bags all count as list-like; sets and maps do not.
   */
  private boolean isList(CollectionPersister collectionPersister) {
    CollectionType collectionType = collectionPersister.getCollectionType();

    if(collectionType instanceof BagType || collectionType instanceof ListType || collectionType instanceof IdentifierBagType) {
      return true;
    }

    return false;
  }

  private boolean isArray(CollectionPersister collectionPersister) {
    CollectionType collectionType = collectionPersister.getCollectionType();

    if(collectionType instanceof ArrayType) {
      return true;
    }

    return false;
  }

  /**
   * Classifies a to-one association for the attribute scan. Any attribute type that is neither
   * many-to-one nor one-to-one yields NOT_AVAILABLE.
   */
  private ToOneAssociationType getToOneAssociationType(StandardProperty entityAttribute, EntityPersister entityPersister) {
    AssociationType associationType = (AssociationType) entityAttribute.getType();

    if(associationType instanceof ManyToOneType) {
      ManyToOneType manyToOneType = (ManyToOneType) associationType;

      // A many-to-one that Hibernate marks as a logical one-to-one goes through the checks below
      // instead of being counted as a plain many-to-one.
      if(manyToOneType.isLogicalOneToOne()) {
        IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();

        // Without a foreign identifier generator, the child's key is not derived from this
        // association.
        if(!(identifierGenerator instanceof ForeignGenerator)) {
          return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
        }

        ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
        // The foreign generator must name this very attribute, or the association must reference
        // the primary key. Otherwise the association is treated as a plain many-to-one.
        if(
            foreignGenerator.getPropertyName().equals(
                entityAttribute.getName()
            ) ||
            manyToOneType.isReferenceToPrimaryKey()
        ) {
          return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
        }
      }

      return ToOneAssociationType.MANY_TO_ONE;
    }

    else if(associationType instanceof OneToOneType) {
      OneToOneType oneToOneType = (OneToOneType) associationType;

      // The annotation is read from whichever member the getter exposes, a field or a method,
      // depending on the access type.
      if(oneToOneType.isOneToOne()) {
        OneToOne oneToOneAnnotation = null;

        Member entityAttributeMember = getEntityAttributeMember(entityAttribute, entityPersister);

        if(entityAttributeMember instanceof Field) {
          Field entityAttributeField = (Field) entityAttributeMember;
          oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
        } else if(entityAttributeMember instanceof Method) {
          Method entityAttributeMethod = (Method) entityAttributeMember;
          oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
        }

        // A non-empty mappedBy marks the non-owning parent side; an annotation without it is
        // classified as WITH_MAPS_ID. With no @OneToOne annotation on the member, the method
        // returns NOT_AVAILABLE.
        if(oneToOneAnnotation != null) {
          return !oneToOneAnnotation.mappedBy().isEmpty() ? ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE : ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
        }
      }
    }

    return ToOneAssociationType.NOT_AVAILABLE;
  }

  /**
   * Result of getToOneAssociationType. Only WITHOUT_MAPS_ID, MANY_TO_ONE and PARENT_SIDE trigger
   * actions in the attribute scan; the other two values raise nothing.
   */
  private enum ToOneAssociationType {
    MANY_TO_ONE,
    ONE_TO_ONE_WITH_MAPS_ID,
    ONE_TO_ONE_WITHOUT_MAPS_ID,
    PARENT_SIDE_ONE_TO_ONE,
    NOT_AVAILABLE
  }

  private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
    // True for a one-to-many persister that owns the association, meaning it is not mapped by the
    // child.
    return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
  }

  /**
   * batchSize is a private field of AbstractCollectionPersister read by name. Example: 1 gives
   * false, 10 gives true; non-collection attributes always give false.
   */
  private boolean usesBatchFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
    AssociationType associationType = (AssociationType) entityAttribute.getType();
    if(associationType.isCollectionType()){
      Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

      if(joinable instanceof AbstractCollectionPersister) {
        AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
        int batchSize = (int) ReflectionUtils.getFieldValue(collectionPersister, "batchSize");
        if(batchSize > 1) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean usesSubSelectFetch(StandardProperty entityAttribute, ScannerContext scannerContext) {
    AssociationType associationType = (AssociationType) entityAttribute.getType();
    if(associationType.isCollectionType()){
      Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);

      if(joinable instanceof AbstractCollectionPersister) {
        AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;

        // True when the collection is configured for sub-select fetching; non-collection
        // attributes always give false.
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

    // The member is looked up through the collection's owner persister, because the attribute
    // belongs to that entity.
    Member entityAttributeMember = getEntityAttributeMember(entityAttribute, collectionPersister.getOwnerEntityPersister());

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

    // Members with neither annotation, or members that are neither a Field nor a Method, default
    // to MANY_TO_MANY.
    return ManyToManyAssociationType.MANY_TO_MANY;
  }

  /**
   * Finds the Java field or method behind an attribute by taking its index in the given
   * persister's metamodel and asking the POJO tuplizer for the getter at that index.
   */
  private Member getEntityAttributeMember(StandardProperty entityAttribute, EntityPersister entityPersister) {
    final EntityTuplizer entityTuplizer = entityPersister.getEntityMetamodel().getTuplizer(EntityMode.POJO);
    final int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
    Getter entityAttributeGetter = entityTuplizer.getGetter(entityAttributeIndex);

    return entityAttributeGetter.getMember();
  }

  /**
   * Searches thisEntityClass for methods starting with add and with remove, using thatEntityClass
   * in the lookup. An empty result sets the corresponding missing flag.
   */
  private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
    return new BidirectionalSynchronizationMethodStatus(
        ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
        ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
    );
  }

  /**
   * Relies on the sample instance built when the context was created. It returns false when no
   * instance exists or when no field has the attribute's name, so property-only attributes are
   * never reported.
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

  private static enum ManyToManyAssociationType {
    MANY_TO_MANY,
    UNIDIRECTIONAL_ONE_TO_MANY
  }

  /**
   * Per-entity state shared by every check in one scan pass; it is created once per persister in
   * scan.
   */
  private static final class ScannerContext {
    private final SessionFactoryImplementor sessionFactory;
    private final EntityPersister entityPersister;
    private final EntityMetamodel entityMetamodel;
    private final Class entityClass;
    /**
     * A sample instance of the entity, or null when one could not be created; used only to read
     * default field values.
     */
    private final Object entity;
	/**
	 * Mutable counters that are filled during attribute scanning and read by postScanEntity.
	 */
	private final AssociationInfo associationInfo = new AssociationInfo();

    private ScannerContext(EntityPersister entityPersister) {
      this.sessionFactory = (SessionFactoryImplementor) entityPersister.getFactory();
      this.entityPersister = entityPersister;
      this.entityMetamodel = entityPersister.getEntityMetamodel();
      this.entityClass = entityPersister.getMappedClass(EntityMode.POJO);
      // Instantiation may fail, for example when there is no accessible constructor; null then
      // turns off the null-collection check for this entity.
      this.entity = ReflectionUtils.newInstanceOrNull(this.entityClass);
    }


	/**
	 * Tallies to-one associations for the SQL Server locking check; both counters start at zero
	 * for each new context.
	 */
	static
    class AssociationInfo {
      private int manyToOneCount;
      private int oneToOneWithoutMapsIdCount;

	  // Whether the entity has any many-to-one or one-to-one association without @MapsId
	  boolean hasManyToOneOrOneToOneWithoutMapsId() {
	    return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
	  }

    }

  }

  /**
   * Result of the helper-method search; the flags record what is missing, not what is present.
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
     * True only when both helpers exist. Example: add found and remove missing gives false, so the
     * caller either searches the other class or raises an event.
     */
    boolean isValid() {
      return !addMethodMissing && !removeMethodMissing;
    }
  }

  /**
   * Every event in this scanner passes through here.
   */
  private void sendEvent(ScannerContext scannerContext, Event event) {
    if(event instanceof EntityMappingEvent) {
      EntityMappingEvent entityMappingEvent = (EntityMappingEvent) event;

      // Entity mapping events whose class is Map get the persister's entity name written into
      // their entityName field by reflection, since Map alone does not tell entities apart.
      if(entityMappingEvent.getEntityClass() == Map.class) {
        ReflectionUtils.setFieldValue(
            entityMappingEvent,
            "entityName",
            scannerContext.entityPersister.getEntityName()
        );
      }
    }

    // Every event is forwarded, whether or not its name was filled in above.
    sender.send(event);
  }
}
