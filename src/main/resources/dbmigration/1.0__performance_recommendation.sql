create table performance_recommendation (
  id                        uuid not null,
  universe_id               uuid,
  recommendation_type       varchar(32),
  entity_name               text,
  observation               text,
  recommendation_info       json,
  recommendation_timestamp  timestamptz,
  is_stale                  boolean,
  constraint pk_performance_recommendation primary key (id)
);
