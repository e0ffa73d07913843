/*
 * Builds the text of a loss and damage report from raw JSON records for one time range. create
 * copies and validates each record, then sorts it into loss entries by id, accepted disposal ids
 * or pending disposal ids. Losses inside the range with an accepted status are grouped by product,
 * type, reason and price, and their quantities and values are summed. It then renders four display
 * lines per group and a closing total per currency. The constructor formats the start and end
 * headers in the range's zone.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LossReport implements ReportContent {
 public final SalesReport.Range range;
 public final List<String> lines;
 public final String total; public final boolean money; public final boolean incomplete; private final List<String> headers;
 private LossReport(SalesReport.Range range, List<String> lines, String total, boolean money, boolean incomplete) {
  this.range=range; this.lines=Collections.unmodifiableList(lines); this.total=total; this.money=money; this.incomplete=incomplete;
  DateTimeFormatter f=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm",Locale.ROOT);
  // The end is exclusive, so one minute is taken off before printing: a range ending at 00:00
  // shows an end of 23:59.
  this.headers=Collections.unmodifiableList(Arrays.asList("Loss / damage report","Start: "+range.from.atZone(ZoneId.of(range.zone)).format(f),"End: "+range.toExclusive.minusSeconds(60).atZone(ZoneId.of(range.zone)).format(f)));
 }
 public static LossReport create(JSONArray values, SalesReport.Range range, boolean canPrice, boolean incomplete) {
  Map<String,JSONObject> losses=new HashMap<>(); Set<String> acceptedDisposal=new HashSet<>(),pending=new HashSet<>();
  for(int index=0;index<values.length();index++){JSONObject value=Json.copy(Json.at(values,index));LossPolicy.validate(value,false);
   // Records whose kind is not "loss" refer to a loss through loss_id. An accepted one zeroes that
   // loss later, and a pending one marks the report incomplete.
   if("loss".equals(value.optString("kind"))) losses.put(value.optString("id"),value); else if(SalesPolicy.accepted(value.optString("status"))) acceptedDisposal.add(value.optString("loss_id")); else if("pending".equals(value.optString("status"))) pending.add(value.optString("loss_id"));}
  Map<String,BigInteger[]> groups=new TreeMap<>(); Map<String,JSONObject> labels=new HashMap<>(); Map<String,BigInteger> currencyTotals=new TreeMap<>();
  // The range is half-open, from inclusive and toExclusive exclusive. A pending disposal or a
  // pending loss only marks the report incomplete, and any loss whose status is not accepted is
  // left out of the groups.
  for(JSONObject loss:losses.values()){Instant at=Instant.parse(loss.optString("client_time")); if(at.isBefore(range.from)||!at.isBefore(range.toExclusive)) continue; incomplete|=pending.contains(loss.optString("id")); if(!SalesPolicy.accepted(loss.optString("status"))){if("pending".equals(loss.optString("status"))) incomplete=true;continue;}
   String amount=canPrice&&!loss.isNull("amount_minor")?loss.optString("currency")+" "+new BigDecimal(loss.opt("amount_minor").toString()).toPlainString():"";
   // Fields are joined with NUL so that adjacent values cannot run together into the same key.
   // Because the price is part of the key, one product at two prices gives two groups, and the
   // TreeMap orders groups by product name first.
   String key=loss.optString("product_name")+"\0"+loss.optString("product_id")+"\0"+loss.optString("unit")+"\0"+loss.optString("loss_type")+"\0"+loss.optString("reason")+"\0"+amount;
   // toBigIntegerExact throws if amount_minor has a fractional part. Value stays zero when prices
   // are hidden or the loss is unpriced.
   BigInteger quantity=BigInteger.valueOf(loss.optLong("quantity_milli")),value=canPrice&&!amount.isEmpty()?SalesPolicy.value(new BigDecimal(loss.opt("amount_minor").toString()).toBigIntegerExact(),quantity):BigInteger.ZERO;
   // A loss with an accepted disposal still gets its group line, but adds zero quantity and zero
   // value.
   if(acceptedDisposal.contains(loss.optString("id"))){quantity=BigInteger.ZERO;value=BigInteger.ZERO;} BigInteger[] bucket=groups.computeIfAbsent(key,ignored->new BigInteger[]{BigInteger.ZERO,BigInteger.ZERO});
   // Only the last loss stored per key is kept for labels, and every loss in a group shares the
   // key's display fields.
   bucket[0]=bucket[0].add(quantity);bucket[1]=bucket[1].add(value);labels.put(key,loss); if(canPrice&&!amount.isEmpty()) currencyTotals.merge(loss.optString("currency"),value,BigInteger::add);}
  // Each group renders item, quantity and type, then reason, then price and value, then a blank
  // separator.
  List<String> display=new ArrayList<>(); for(String key:groups.keySet()){JSONObject loss=labels.get(key);BigInteger[] bucket=groups.get(key); display.add(loss.optString("product_name")+" | "+SalesPolicy.displayQuantity(bucket[0])+(loss.optString("unit").isEmpty()?"":" "+loss.optString("unit"))+" | "+("damage".equals(loss.optString("loss_type"))?"Damage":"Loss")); display.add("Reason: "+loss.optString("reason")); display.add(!canPrice?"Value unavailable":loss.isNull("amount_minor")?"Not priced":"Regular unit price: "+loss.optString("currency")+" "+SalesReport.formatMoney(new BigDecimal(loss.opt("amount_minor").toString()).toBigIntegerExact())+" | Value: "+loss.optString("currency")+" "+SalesReport.formatMoney(bucket[1])); display.add("");}
  if(groups.isEmpty()) display.add("No losses in this period");
  List<String> totals=new ArrayList<>(); for(Map.Entry<String,BigInteger> entry:currencyTotals.entrySet()) totals.add(entry.getKey()+" "+SalesReport.formatMoney(entry.getValue()));
  // Shows "Unavailable" without pricing and "0.00" when nothing priced fell in range. Several
  // currencies are joined with "; " in currency-code order.
  String total=!canPrice?"Unavailable":totals.isEmpty()?"0.00":String.join("; ",totals); display.add("PRICED LOSS VALUE"+(incomplete?" \u00b7 Incomplete":"")+": "+total);
  return new LossReport(range,display,total,canPrice,incomplete);
 }
 @Override public String title(){return "Loss / damage report";} @Override public String columns(){return "Item | Qty | Type / Reason / Regular price / Value";} @Override public List<String> printHeaders(){return headers;} @Override public List<String> printLines(){return lines;}
 public String popupText(){return String.join("\n",headers)+"\n\n"+String.join("\n",lines);}
}
