/*
 * Inspects every entity mapping in a Hibernate 4.3 session factory and sends an event for each
 * mapping choice it recognizes. The choices cover inheritance strategy, natural-id caching,
 * identifier generators, basic and version attributes, and to-one and collection associations.
 * scan walks the entity persisters, builds one ScannerContext per entity, and hands each check to
 * the inherited executor as an Action. The checks report through the inherited sender and consult
 * the inherited dialect. The ScannerContext carries the persister, metamodel, mapped class, a
 * sample instance and association counters, which attribute checks increment and postScanEntity
 * reads once that entity's attributes are queued. Most classification uses instanceof tests on
 * Hibernate persister, type and generator classes, with reflection used to read private Hibernate
 * fields and JPA annotations.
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
import org.hibernate.engine.spi.CascadingActions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.AbstractPostInsertGenerator;
import org.hibernate.id.CompositeNestedGeneratedValueGenerator;
import org.hibernate.id.ForeignGenerator;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentityGenerator;
import org.hibernate.id.MultipleHiLoPerTableGenerator;
import org.hibernate.id.TableHiLoGenerator;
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
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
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
 * <code>Hibernate43MappingScanner</code> - Hibernate 4.3 mapping scanner
 */
public final class Hibernate43MappingScanner extends AbstractHibernate43Scanner {

	/**
	 * Configuration is handed to the base scanner, which supplies the executor, sender, dialect
	 * and session factory that the checks here use.
	 */
	public Hibernate43MappingScanner(ConfigContext configContext) {
		super(configContext);
	}

	@Override
	public final void scan() {
		// The whole walk runs as one Action, and each per-entity check submits its own nested
		// Action to the same executor.
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// Entity persisters are visited in the session factory's map order; each
					// entity, subclasses included, has its own persister and therefore gets its
					// own context.
					for (Map.Entry<String, EntityPersister> entityPersisterMapEntry : getSessionFactory().getEntityPersisters().entrySet()) {
						// A fresh context per entity keeps the association counters of one entity
						// from leaking into the next.
						ScannerContext scannerContext = new ScannerContext(entityPersisterMapEntry.getValue());
						scanEntityInheritance(scannerContext);
						scanEntityCache(scannerContext);
						scanEntityIdentifier(scannerContext);
						// The identifier is not among these properties, which is why it is scanned
						// separately just above.
						NonIdentifierAttribute[] entityAttributes = scannerContext.entityMetamodel.getProperties();
						for (NonIdentifierAttribute entityAttribute : entityAttributes) {
							scanEntityAttribute(entityAttribute, scannerContext);
						}
						// Called after the attribute loop because it reads the many-to-one and
						// one-to-one counters that the association checks increment.
						postScanEntity(scannerContext);
					}
				}
			}
		);
	}

	/**
	 * Reports TABLE_PER_CLASS hierarchies that span multiple tables, and single-table entities
	 * whose discriminator is a string; persisters of any other class match neither branch and
	 * produce nothing.
	 */
	private void scanEntityInheritance(final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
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
						// Comparing root and own entity name limits the discriminator report to
						// the hierarchy root, so subclasses sharing the same discriminator do not
						// repeat it.
						if (
							singleTableEntityPersister.getRootEntityName().equals(singleTableEntityPersister.getEntityName()) &&
							singleTableEntityPersister.getDiscriminatorType() instanceof StringType
						) {
							sender.send(new StringDiscriminatorTypeEvent(scannerContext.entityClass));
						}
					}
				}
			}
		);
	}

	/**
	 * Fires only when the entity declares a natural identifier but no natural-id cache; entities
	 * without a natural id are skipped.
	 */
	private void scanEntityCache(final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityPersister entityPersister = scannerContext.entityPersister;
					if (entityPersister.hasNaturalIdentifier() && !entityPersister.hasNaturalIdCache()) {
						sender.send(new NaturalIdCacheEvent(scannerContext.entityClass));
					}
				}
			}
		);
	}

	/**
	 * Not wrapped in an Action itself; it only chooses between the composite path, which unpacks
	 * nested sub-generators, and the single-generator path.
	 */
	private void scanEntityIdentifier(ScannerContext scannerContext) {
		EntityPersister entityPersister = scannerContext.entityPersister;
		IdentifierGenerator identifierGenerator = entityPersister.getIdentifierGenerator();
		String identifierPropertyName = entityPersister.getIdentifierPropertyName();
		if (identifierGenerator instanceof CompositeNestedGeneratedValueGenerator) {
			scanCompositeIdentifierGenerator((CompositeNestedGeneratedValueGenerator) identifierGenerator, scannerContext);
		} else {
			scanBasicIdentifierGenerator(identifierGenerator, identifierPropertyName, scannerContext);
		}
	}

	/**
	 * Classifies one identifier generator, then checks whether the entity's identifier getter
	 * returns a primitive. It is also reused for each sub-generator of a composite identifier, in
	 * which case identifierPropertyName is the injector's method name.
	 */
	private void scanBasicIdentifierGenerator(final IdentifierGenerator identifierGenerator, final String identifierPropertyName, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// Post-insert generators are tested first; IdentityGenerator is one of them
					// and gets its own event, which also carries whether the dialect supports
					// sequences.
					if(identifierGenerator instanceof AbstractPostInsertGenerator) {
						if(identifierGenerator instanceof IdentityGenerator) {
							sender.send(new IdentityGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								identifierGenerator.getClass().getSimpleName(),
								dialect.supportsSequences()
							));
						}
						else {
							sender.send(new PostInsertGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								identifierGenerator.getClass().getSimpleName()
							));
						}
					}
					else if (identifierGenerator instanceof SequenceStyleGenerator) {
						// A sequence-style generator on a dialect without sequences is reported as
						// a table generator, with the sequence-support flag set to false.
						if (!dialect.supportsSequences()) {
							sender.send(new TableGeneratorEvent(
								scannerContext.entityClass,
								identifierPropertyName,
								false
							));
						}
						// The optimizer is then checked for hi/lo in a separate Action.
						Optimizer identifierOptimizer = ((SequenceStyleGenerator) identifierGenerator).getOptimizer();
						scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					} else if (identifierGenerator instanceof TableGenerator) {
						// The enhanced TableGenerator is reported together with whether sequences
						// were available, and its optimizer is checked the same way as for
						// sequences.
						sender.send(new TableGeneratorEvent(
							scannerContext.entityClass,
							identifierPropertyName,
							dialect.supportsSequences()
						));
						Optimizer identifierOptimizer = ((TableGenerator) identifierGenerator).getOptimizer();
						scanEntitySequenceBasedIdentifier(identifierOptimizer, scannerContext);
					} else if (identifierGenerator instanceof MultipleHiLoPerTableGenerator || identifierGenerator instanceof TableHiLoGenerator) {
						// Legacy hi/lo table generators are reported both as a table generator and
						// as a hi/lo optimizer, without inspecting any Optimizer object.
						sender.send(new TableGeneratorEvent(
							scannerContext.entityClass,
							identifierPropertyName,
							dialect.supportsSequences()
						));
						sender.send(
							new HiLoOptimizerEvent(
								scannerContext.entityClass,
								scannerContext.entityPersister.getIdentifierPropertyName()
							)
						);
					} else if (identifierGenerator instanceof org.hibernate.id.TableGenerator) {
						// The legacy org.hibernate.id.TableGenerator is written in full because
						// the imported TableGenerator is the enhanced one. This test comes after
						// the hi/lo test because TableHiLoGenerator extends this class and would
						// otherwise land here without its hi/lo event.
						sender.send(new TableGeneratorEvent(
							scannerContext.entityClass,
							identifierPropertyName,
							dialect.supportsSequences()
						));
					}
					// The primitive check runs whichever generator branch matched, including none;
					// a null identifier getter skips it.
					EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
					Getter identifierGetter = entityTuplizer.getIdentifierGetter();
					if (identifierGetter != null) {
						Class identifierClass = identifierGetter.getReturnType();
						// A primitive identifier type, for example long, reports the property
						// together with that class.
						if (identifierClass.isPrimitive()) {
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
			}
		);
	}

	/**
	 * Handles identifiers generated by CompositeNestedGeneratedValueGenerator. Each nested
	 * sub-generator is classified like a single generator, then each property of the identifier
	 * component is checked for a primitive getter.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void scanCompositeIdentifierGenerator(final CompositeNestedGeneratedValueGenerator identifierGenerator, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					EntityTuplizer entityTuplizer = scannerContext.entityPersister.getEntityTuplizer();
					// The plan list and each plan's sub-generator and injector are private
					// Hibernate fields read reflectively; a null result skips the whole list, or
					// the plan whose sub-generator or injector is null.
					List<CompositeNestedGeneratedValueGenerator.GenerationPlan> generationPlans = ReflectionUtils.getFieldValueOrNull(identifierGenerator, "generationPlans");
					if (generationPlans != null) {
						for (CompositeNestedGeneratedValueGenerator.GenerationPlan generationPlan : generationPlans) {
							IdentifierGenerator subGenerator = ReflectionUtils.getFieldValueOrNull(generationPlan, "subGenerator");
							Setter injector = ReflectionUtils.getFieldValueOrNull(generationPlan, "injector");
							if (subGenerator != null && injector != null) {
								// The injector's method name is passed as the property name for
								// the events raised by this sub-generator.
								scanBasicIdentifierGenerator(subGenerator, injector.getMethodName(), scannerContext);
							}
						}
					}
					// The embedded identifier component is used unless the tuplizer exposes an
					// identifier mapper component, which then takes precedence.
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
					if (componentType != null) {
						ComponentTuplizer componentTuplizer = componentType.getComponentTuplizer();
						String[] componentProperties = componentType.getPropertyNames();
						for (String componentProperty : componentProperties) {
							// Getters are fetched by the property's index within the component, so
							// each property name is matched to its own tuplizer getter.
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
			}
		);
	}

	/**
	 * Reports a current or legacy hi/lo optimizer used by a sequence-style or enhanced table
	 * generator; other optimizers and a null optimizer produce nothing.
	 */
	private void scanEntitySequenceBasedIdentifier(final Optimizer identifierOptimizer, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if (identifierOptimizer instanceof HiLoOptimizer || identifierOptimizer instanceof LegacyHiLoAlgorithmOptimizer) {
						sender.send(
							new HiLoOptimizerEvent(
								scannerContext.entityClass,
								scannerContext.entityPersister.getIdentifierPropertyName()
							)
						);
					}
				}
			}
		);
	}

	/**
	 * Dispatches each non-identifier attribute by its Hibernate attribute class; attributes of any
	 * other class are ignored.
	 */
	private void scanEntityAttribute(final NonIdentifierAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					if (entityAttribute instanceof EntityBasedAssociationAttribute) {
						scanEntityBasedAssociationAttribute((EntityBasedAssociationAttribute) entityAttribute, scannerContext);
					} else if (entityAttribute instanceof EntityBasedBasicAttribute) {
						scanEntityBasedBasicAttribute((EntityBasedBasicAttribute) entityAttribute, scannerContext);
					} else if (entityAttribute instanceof VersionProperty) {
						scanVersionProperty((VersionProperty) entityAttribute, scannerContext);
					}
				}
			}
		);
	}

	/**
	 * Reports enums stored as VARCHAR and non-lazy large-object columns; the two checks are
	 * exclusive because the LOB check runs only for types that are not CustomType.
	 */
	private void scanEntityBasedBasicAttribute(final EntityBasedBasicAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					Type attributeType = entityAttribute.getType();
					if (attributeType instanceof CustomType) {
						UserType userType = ((CustomType) attributeType).getUserType();
						if (userType instanceof EnumType) {
							EnumType enumType = (EnumType) userType;
							// Only the first SQL type is inspected, so the enum mapping must yield
							// at least one column type; VARCHAR there triggers the string-enum
							// report.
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
						// Lazy LOB attributes are skipped; the attribute's updatability and the
						// entity's dynamic-update flag travel with the event.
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
			}
		);
	}

	/**
	 * Fires for SQL Server 2005 or any subclass dialect when the entity has at least one
	 * many-to-one or one-to-one without MapsId and does not use dynamic update. Example: two
	 * many-to-one associations and one one-to-one without MapsId give counts 2 and 1, so the event
	 * is sent with those counts unless dynamic update is on.
	 */
	private void postScanEntity(ScannerContext scannerContext) {
		if (
			SQLServer2005Dialect.class.isAssignableFrom(dialect.getClass()) &&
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
	 * Treats BLOB, CLOB, NCLOB, VARBINARY and LONGNVARCHAR descriptors as large; any type that is
	 * not an AbstractStandardBasicType returns false.
	 */
	private boolean isLobType(Type attributeType) {
		if (attributeType instanceof AbstractStandardBasicType) {
			AbstractStandardBasicType standardBasicType = (AbstractStandardBasicType) attributeType;
			SqlTypeDescriptor sqlTypeDescriptor = standardBasicType.getSqlTypeDescriptor();
			if (
				sqlTypeDescriptor instanceof BlobTypeDescriptor ||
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
	 * Runs the association checks for one attribute: eager, batch and subselect fetching first,
	 * then either a to-one classification or, for collections, the element-collection,
	 * one-to-many, many-to-many and null-default checks.
	 */
	private void scanEntityBasedAssociationAttribute(final EntityBasedAssociationAttribute entityAttribute, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
					// At first only a JOIN fetch mode counts as eager; for collections this is the
					// only way to be reported as eager.
					boolean eagerFetching = entityAttribute.getFetchMode() == FetchMode.JOIN;
					AssociationType type = entityAttribute.getType();
					if (!eagerFetching && type instanceof EntityType) {
						EntityType entityType = (EntityType) type;
						// For entity-valued associations, the private eager field of EntityType
						// replaces the initial false. A target entity whose metamodel is not lazy
						// makes the association eager regardless of that field.
						eagerFetching = (Boolean) ReflectionUtils.getFieldValue(entityType, "eager");
						Joinable joinable = entityType.getAssociatedJoinable(scannerContext.entityPersister.getFactory());
						if (joinable instanceof EntityPersister) {
							EntityPersister joinableEntityPersister = (EntityPersister) joinable;
							if (!joinableEntityPersister.getEntityMetamodel().isLazy()) {
								eagerFetching = true;
							}
						}
					}
					if (eagerFetching) {
						sender.send(new EagerFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
					}
					// Both helpers return false for associations that are not collections.
					if (usesBatchFetch(entityAttribute, scannerContext)) {
						sender.send(new BatchFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
					}
					if (usesSubSelectFetch(entityAttribute, scannerContext)) {
						sender.send(new SubSelectFetchingEvent(scannerContext.entityClass, entityAttribute.getName()));
					}
					// The to-one classification and the collection branch form one chain, so a
					// collection is examined only when the attribute is not a recognized to-one;
					// ONE_TO_ONE_WITH_MAPS_ID ends the chain without an event.
					ToOneAssociationType toOneAssociationType = getToOneAssociationType(entityAttribute);
					if (ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID == toOneAssociationType) {
						sender.send(new OneToOneWithoutMapsIdEvent(scannerContext.entityClass, entityAttribute.getName()));
						// This counter and manyToOneCount feed the SQL Server locking check in
						// postScanEntity.
						++scannerContext.associationInfo.oneToOneWithoutMapsIdCount;
					} else if (ToOneAssociationType.MANY_TO_ONE == toOneAssociationType) {
						++scannerContext.associationInfo.manyToOneCount;
					} else if (ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE == toOneAssociationType) {
						// The parent side is reported unless the entity is bytecode-instrumented
						// and the association unwraps its proxy, a flag read from the private
						// unwrapProxy field; the event carries both flags.
						final boolean enhancedForLazyLoading = scannerContext.entityPersister.isInstrumented();
						final boolean lazyToOneNoProxy = (Boolean) ReflectionUtils.getFieldValue(type, "unwrapProxy");
						if (!enhancedForLazyLoading || !lazyToOneNoProxy) {
							sender.send(new OneToOneParentSideEvent(scannerContext.entityClass, entityAttribute.getName(), enhancedForLazyLoading, lazyToOneNoProxy));
						}
					} else if (entityAttribute.getType().isCollectionType()) {
						// Reached only for collection types; the collection persister comes from
						// the attribute's collection definition.
						CollectionPersister collectionPersister = entityAttribute.toCollectionDefinition().getCollectionPersister();
						if (collectionPersister.isExtraLazy()) {
							sender.send(new ExtraLazyCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
						}
						// A list, bag or id-bag element collection also sends the list event, and
						// an array sends the array event; every element collection sends the
						// general event too, so a list yields two events.
						if (isElementCollection(collectionPersister)) {
							if (isList(collectionPersister)) {
								sender.send(new ElementCollectionListEvent(scannerContext.entityClass, entityAttribute.getName()));
							} else if (isArray(collectionPersister)) {
								sender.send(new ElementCollectionArrayEvent(scannerContext.entityClass, entityAttribute.getName()));
							}
							sender.send(new ElementCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
						} else if (collectionPersister.getElementType() instanceof ManyToOneType) {
							// Entity-valued collections split into join-column one-to-many
							// (one-to-many and not inverse), join-table associations, and the
							// remaining collections that are mutable.
							if (isUnidirectionalOneToManyWithJoinColumn(collectionPersister)) {
								sender.send(new UnidirectionalOneToManyEvent(scannerContext.entityClass, entityAttribute.getName()));
							} else if (collectionPersister.isManyToMany()) {
								// Classified further because a join table can back either a true
								// many-to-many or a unidirectional one-to-many.
								ManyToManyAssociationType manyToManyAssociationType = getManyToManyAssociationType(entityAttribute, collectionPersister, scannerContext);
								if (manyToManyAssociationType == ManyToManyAssociationType.MANY_TO_MANY) {
									if (entityAttribute.getType() instanceof BagType) {
										sender.send(new ManyToManyListEvent(scannerContext.entityClass, entityAttribute.getName()));
									}
									// Reported whenever the cascade style includes delete, which
									// holds for ALL as well as an explicit remove.
									if (entityAttribute.getCascadeStyle().doCascade(CascadingActions.DELETE)) {
										sender.send(new ManyToManyCascadeRemoveEvent(scannerContext.entityClass, entityAttribute.getName()));
									}
									// Only the inverse, mutable side checks helper methods. The
									// child class is checked first for add and remove methods for
									// the parent, then the parent class for the child. The event
									// is sent only when both checks fail, and its missing flags
									// come from the parent check.
									if (collectionPersister.isInverse() && collectionPersister.isMutable()) {
										Class parentEntityClass = scannerContext.entityClass;
										Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
										BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(childEntityClass, parentEntityClass);
										if (!bidirectionalSynchronizationMethodStatus.isValid()) {
											bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
											if (!bidirectionalSynchronizationMethodStatus.isValid()) {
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
								} else if (manyToManyAssociationType == ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY) {
									sender.send(new UnidirectionalOneToManyJoinTableEvent(scannerContext.entityClass, entityAttribute.getName()));
								}
							} else if (collectionPersister.isMutable()) {
								// For the remaining mutable collections, the owning entity needs
								// add and remove methods for the child class; if either is
								// missing, the event reports which one.
								Class parentEntityClass = scannerContext.entityClass;
								Class childEntityClass = collectionPersister.getElementType().getReturnedClass();
								BidirectionalSynchronizationMethodStatus bidirectionalSynchronizationMethodStatus = getBidirectionalSynchronizationMethodStatus(parentEntityClass, childEntityClass);
								if (!bidirectionalSynchronizationMethodStatus.isValid()) {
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
						// Applies to every collection attribute, including element collections and
						// join-table ones.
						if (isCollectionNullByDefault(entityAttribute, scannerContext)) {
							sender.send(new NullCollectionEvent(scannerContext.entityClass, entityAttribute.getName()));
						}
					}
				}
			}
		);
	}

	/**
	 * Reports the version column by its SQL type, with separate events for TIMESTAMP, INTEGER and
	 * BIGINT; other SQL types and version types that are not AbstractStandardBasicType are not
	 * reported.
	 */
	private void scanVersionProperty(final VersionProperty versionProperty, final ScannerContext scannerContext) {
		executor.execute(
			new Action() {
				@Override
				public void execute() {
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
			}
		);
	}

	/**
	 * Any element type that is not an entity type, such as a basic value or an embeddable, counts
	 * as an element collection.
	 */
	private boolean isElementCollection(CollectionPersister collectionPersister) {
		return !(collectionPersister.getElementType() instanceof EntityType);
	}

	/**
	 * Bags and identifier bags are grouped with indexed lists here.
	 */
	private boolean isList(CollectionPersister collectionPersister) {
		CollectionType collectionType = collectionPersister.getCollectionType();
		return collectionType instanceof BagType || collectionType instanceof ListType || collectionType instanceof IdentifierBagType;
	}

	private boolean isArray(CollectionPersister collectionPersister) {
		return collectionPersister.getCollectionType() instanceof ArrayType;
	}

	private enum ToOneAssociationType {
		MANY_TO_ONE,
		ONE_TO_ONE_WITH_MAPS_ID,
		ONE_TO_ONE_WITHOUT_MAPS_ID,
		PARENT_SIDE_ONE_TO_ONE,
		NOT_AVAILABLE
	}

	/**
	 * A logical one-to-one mapped through a many-to-one type is without MapsId unless the owner's
	 * identifier comes from a ForeignGenerator. With a ForeignGenerator it counts as MapsId only
	 * when the generator names this property or the association references the primary key;
	 * otherwise it falls back to MANY_TO_ONE.
	 */
	private ToOneAssociationType getToOneAssociationType(EntityBasedAssociationAttribute entityAttribute) {
		AssociationType associationType = entityAttribute.getType();
		if (
			associationType instanceof ManyToOneType) {
			ManyToOneType manyToOneType = (ManyToOneType) associationType;
			if (manyToOneType.isLogicalOneToOne()) {
				// getSource is the persister of the entity owning the attribute, so this is that
				// entity's identifier generator.
				IdentifierGenerator identifierGenerator = entityAttribute.getSource().getIdentifierGenerator();
				if (!(identifierGenerator instanceof ForeignGenerator)) {
					return ToOneAssociationType.ONE_TO_ONE_WITHOUT_MAPS_ID;
				} else {
					ForeignGenerator foreignGenerator = (ForeignGenerator) identifierGenerator;
					if (foreignGenerator.getPropertyName().equals(manyToOneType.getPropertyName())
						|| manyToOneType.isReferenceToPrimaryKey()) {
						return ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
					}
				}
			}
			// Plain many-to-one associations, and logical one-to-ones whose ForeignGenerator names
			// another property without a primary-key reference, both end here.
			return ToOneAssociationType.MANY_TO_ONE;
		} else if (associationType instanceof OneToOneType) {
			OneToOneType oneToOneType = (OneToOneType) associationType;
			// For a OneToOneType the JPA annotation decides: a non-empty mappedBy makes it the
			// parent side, and an empty one is treated as the MapsId form. With no @OneToOne on
			// the field or getter the result is NOT_AVAILABLE.
			if (oneToOneType.isOneToOne()) {
				Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
				OneToOne oneToOneAnnotation;
				if(entityAttributeMember instanceof Field) {
					Field entityAttributeField = (Field) entityAttributeMember;
					oneToOneAnnotation = entityAttributeField.getAnnotation(OneToOne.class);
				}
				else if(entityAttributeMember instanceof Method) {
					Method entityAttributeMethod = (Method) entityAttributeMember;
					oneToOneAnnotation = entityAttributeMethod.getAnnotation(OneToOne.class);
				}
				else {
					oneToOneAnnotation = null;
				}
				if(oneToOneAnnotation != null) {
					return !oneToOneAnnotation.mappedBy().isEmpty() ? ToOneAssociationType.PARENT_SIDE_ONE_TO_ONE : ToOneAssociationType.ONE_TO_ONE_WITH_MAPS_ID;
				}
			}
		}
		return ToOneAssociationType.NOT_AVAILABLE;
	}

	/**
	 * Not inverse means this collection side manages the link itself, which together with
	 * one-to-many is the join-column form.
	 */
	private boolean isUnidirectionalOneToManyWithJoinColumn(CollectionPersister collectionPersister) {
		return collectionPersister.isOneToMany() && !collectionPersister.isInverse();
	}

	/**
	 * A batch size of 1 means no batching, so only sizes above 1 count; for example a batch size
	 * of 10 is reported.
	 */
	private boolean usesBatchFetch(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		AssociationType associationType = entityAttribute.getType();
		if (associationType.isCollectionType()) {
			Joinable joinable = associationType.getAssociatedJoinable(scannerContext.sessionFactory);
			if (joinable instanceof AbstractCollectionPersister) {
				AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) joinable;
				if (collectionPersister.getBatchSize() > 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks subselect loading on the collection persister reached through the attribute type;
	 * associations that are not collections return false.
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
	 * Distinguishes true many-to-many from one-to-many associations that are also mapped through a
	 * join table.
	 */
	private enum ManyToManyAssociationType {
		MANY_TO_MANY,
		UNIDIRECTIONAL_ONE_TO_MANY
	}

	private ManyToManyAssociationType getManyToManyAssociationType(EntityBasedAssociationAttribute entityAttribute, CollectionPersister collectionPersister, ScannerContext scannerContext) {
		String mappedByProperty = collectionPersister.getMappedByProperty();
		if (mappedByProperty == null) {
			return ManyToManyAssociationType.MANY_TO_MANY;
		} else {
			// The cast relies on join-table collections using BasicCollectionPersister, whose
			// element persister is the other side's entity.
			EntityPersister otherSideEntityPersister = ((BasicCollectionPersister) collectionPersister).getElementPersister();
			EntityMetamodel otherSideEntityMetamodel = otherSideEntityPersister.getEntityMetamodel();
			for (NonIdentifierAttribute otherSideAttribute : otherSideEntityMetamodel.getProperties()) {
				if (otherSideAttribute.getType().isCollectionType()) {
					// Collection-typed attributes are treated as association attribute definitions
					// so their collection persister can be reached.
					AssociationAttributeDefinition otherSideAssociationAttributeDefinition = (AssociationAttributeDefinition) otherSideAttribute;
					CollectionPersister otherSideCollectionPersister = otherSideAssociationAttributeDefinition.toCollectionDefinition().getCollectionPersister();
					if (entityAttribute.getName().equals(otherSideCollectionPersister.getMappedByProperty())) {
						String tableName = entityAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
						EntityBasedAssociationAttribute otherSideEntityBasedAssociationAttribute = (EntityBasedAssociationAttribute) otherSideAttribute;
						String otherSideTableName = otherSideEntityBasedAssociationAttribute.getType().getAssociatedJoinable(scannerContext.sessionFactory).getTableName();
						if (tableName.equals(otherSideTableName)) {
							return ManyToManyAssociationType.MANY_TO_MANY;
						}
					}
				}
			}
			Member entityAttributeMember = getEntityAttributeMember(entityAttribute);
			if(entityAttributeMember instanceof Field) {
				Field entityAttributeField = (Field) entityAttributeMember;
				// @OneToMany is checked before @ManyToMany; when neither is present, the final
				// fallback is many-to-many.
				if (entityAttributeField.getAnnotation(OneToMany.class) != null) {
					return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
				}
				if (entityAttributeField.getAnnotation(ManyToMany.class) != null) {
					return ManyToManyAssociationType.MANY_TO_MANY;
				}
			}
			else if(entityAttributeMember instanceof Method) {
				Method entityAttributeMethod = (Method) entityAttributeMember;
				if (entityAttributeMethod.getAnnotation(OneToMany.class) != null) {
					return ManyToManyAssociationType.UNIDIRECTIONAL_ONE_TO_MANY;
				}
				if (entityAttributeMethod.getAnnotation(ManyToMany.class) != null) {
					return ManyToManyAssociationType.MANY_TO_MANY;
				}
			}
			return ManyToManyAssociationType.MANY_TO_MANY;
		}
	}

	/**
	 * Uses the tuplizer getter at the attribute's metamodel index; its member is a Field for field
	 * access or a Method for property access, and JPA annotations are read from it.
	 */
	private Member getEntityAttributeMember(EntityBasedAssociationAttribute entityAttribute) {
		EntityPersister entityPersister = entityAttribute.getSource();
		EntityTuplizer entityTuplizer = entityPersister.getEntityTuplizer();
		int entityAttributeIndex = entityPersister.getEntityMetamodel().getPropertyIndex(entityAttribute.getName());
		return entityTuplizer
			.getGetter(entityAttributeIndex)
			.getMember();
	}

	/**
	 * Result of looking for add and remove helper methods on one entity class for another; valid
	 * only when neither is missing.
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
	 * Example: for Post and Tag the status is valid only when ReflectionUtils finds both
	 * add-prefixed and remove-prefixed methods on Post for Tag; an empty result for a prefix sets
	 * that prefix's missing flag.
	 */
	private BidirectionalSynchronizationMethodStatus getBidirectionalSynchronizationMethodStatus(Class thisEntityClass, Class thatEntityClass) {
		return new BidirectionalSynchronizationMethodStatus(
			ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "add", thatEntityClass).isEmpty(),
			ReflectionUtils.getMethodsStartingWithPrefix(thisEntityClass, "remove", thatEntityClass).isEmpty()
		);
	}

	/**
	 * Reads the attribute's field from the sample instance created for this entity. It returns
	 * false when the class could not be instantiated or has no field with the attribute's name, so
	 * only a field that is null right after construction is reported.
	 */
	private boolean isCollectionNullByDefault(EntityBasedAssociationAttribute entityAttribute, ScannerContext scannerContext) {
		Object entity = scannerContext.entity;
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
	 * Per-entity state shared by the checks of one entity; every field is set once except the
	 * association counters.
	 */
	private static final class ScannerContext {

		private final SessionFactoryImplementor sessionFactory;

		private final EntityPersister entityPersister;

		private final EntityMetamodel entityMetamodel;

		private final Class entityClass;

		/**
		 * Sample instance created by ReflectionUtils; null when the class cannot be instantiated,
		 * which turns off the null-collection check.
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
			this.entityClass = entityPersister.getMappedClass();
			this.entity = ReflectionUtils.newInstanceOrNull(entityClass);

		}

		/**
		 * Counts many-to-one associations and one-to-ones without MapsId seen for one entity.
		 */
		static class AssociationInfo {

			private int manyToOneCount;

			private int oneToOneWithoutMapsIdCount;

			/**
			 * True when either counter is positive; both start at zero.
			 */
			boolean hasManyToOneOrOneToOneWithoutMapsId() {
				return manyToOneCount > 0 || oneToOneWithoutMapsIdCount > 0;
			}
		}
	}

	/**
	 * Returns a fixed constant that does not depend on configuration or on the scanned mappings.
	 */
	@Override
	public final int getSignature() {
		return 2137312637;
	}
}
