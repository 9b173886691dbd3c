package com.miravel.session.log.pig;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.DataBag;
import org.apache.pig.data.DataType;
import org.apache.pig.data.DefaultDataBag;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.apache.pig.impl.logicalLayer.schema.Schema;

/**
 * Unpacks each integer in the input bag into a (dimid, dimvalue) tuple. For example, 83886096
 * (0x05000010) gives dimid 5 and dimvalue 16.
 */
public class ParseBreedIds extends EvalFunc<DataBag> {

    @Override
    public DataBag exec(Tuple mergedBreedIds) throws IOException {
        if(mergedBreedIds == null || mergedBreedIds.size() == 0 || mergedBreedIds.get(0) == null) {
            return null;
        }
        DataBag breedIds = (DataBag) mergedBreedIds.get(0);
        
        DataBag output = new DefaultDataBag();
        for(Tuple breedId : breedIds) {
            // A null field becomes "null", which fails parsing. Numbers outside the int range fail
            // parsing too.
            String val = String.valueOf(breedId.get(0));
            Tuple pair = TupleFactory.getInstance().newTuple(2);
            try {
                int fullDimId = Integer.parseInt(val);
                // High 8 bits hold the dimension id, low 24 bits the dimension value.
                int dimId = fullDimId >>> 24;
                // The unsigned shift above keeps dimid in 0..255 even when the top bit makes the
                // int negative.
                int dimValue = fullDimId & 0x00FFFFFF;
                pair = TupleFactory.getInstance().newTuple();
                pair.append(dimId);
                pair.append(dimValue);
            } catch (NumberFormatException e) {
                // DO NOTHING.
                // NOTE: If the breed is not an integer, e.g. special characters (@#$%^&*) or english characters (abc), then we simply leave the dimid and dimvalue of this breed tuple null. 
            }
            // Unparseable ids still add a tuple of two nulls, so the output has one entry per input entry.
            output.add(pair);
        }
        return output;
    }

    @Override
    public Schema outputSchema(Schema input) {
        Schema tupleSchema = new Schema();
        tupleSchema.add(new Schema.FieldSchema("dimid", DataType.INTEGER));
        tupleSchema.add(new Schema.FieldSchema("dimvalue", DataType.INTEGER));
        Schema.FieldSchema bagFs = new Schema.FieldSchema(null, DataType.BAG);
        bagFs.schema = tupleSchema;
        return new Schema(bagFs);
    }
}
